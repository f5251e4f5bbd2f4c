/*
 * Builds and sends a Kerberos AS request for one client, using either a password or a keytab as
 * the secret, and then decrypts the reply. A caller constructs the builder and may set options,
 * target and addresses while the state is INIT. The caller then calls action, which moves the
 * state to REQ_OK, sends through sendRequest (with at most one retry that carries a
 * preauthentication key) and decrypts in processReply. Results are read with getCreds, getCCreds
 * or getKeys, all of which require REQ_OK. paData gathers preauthentication entries from the KDC
 * error and the reply, and getKeys later reads salts from it.
 */
package com.ibm.security.krb5;

import com.ibm.security.jgss.mech.krb5.Krb5Util;
import com.ibm.security.krb5.internal.Config;
import com.ibm.security.krb5.internal.KRBError;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.PAData;
import com.ibm.security.krb5.internal.crypto.EncryptionType;

import java.io.IOException;
import java.util.Arrays;

import javax.security.auth.kerberos.KeyTab;

public class KrbAsReqBuilder
{
  private KDCOptions options;
  private PrincipalName clientName;
  private PrincipalName targetName;
  private KerberosTime startTime;
  private KerberosTime endTime;
  private KerberosTime renewTill;
  private HostAddresses addresses;
  private final char[] password;
  private final KeyTab keyTab;
  private PAData[] paData;
  int[] etypes;


  private KrbAsReq request;
  private KrbAsRep reply;

  private static Krb5Debug debug;
  /**
   * Lifecycle gate read by checkState: INIT after construction, REQ_OK once action starts,
   * DESTROYED after destroy, with no path back to INIT.
   */
  private KrbAsReqState state;
  private static final String[] STRINGS;

  static {
    String[] encoded = { "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "" };
    String[] decoded = new String[encoded.length];
    for (int index = 0; index < encoded.length; index++) {
      decoded[index] = decode(encoded[index]);
    }
    STRINGS = decoded;
    // The prefix uses the name of whichever thread loads the class, not the thread that later uses
    // a builder.
    debug = new Krb5Debug(STRINGS[15] + Thread.currentThread().getName() + STRINGS[16]);
  }

  // Strings are stored XOR-masked and unmasked once when the class is loaded.
  private static String decode(String encoded) {
    char[] chars = encoded.toCharArray();
    int pos = 0;
    while (pos < chars.length) {
      int mask;
      switch (pos % 5) {
        case 0:
          mask = 21;
          break;
        case 1:
          mask = 38;
          break;
        case 2:
          mask = 80;
          break;
        case 3:
          mask = 28;
          break;
        default:
          mask = 13;
          break;
      }
      chars[pos] = (char)(chars[pos] ^ mask);
      pos++;
    }
    return new String(chars).intern();
  }

  /**
   * Changes the caller's PrincipalName in place when it has no realm, giving it the configured
   * default realm.
   */
  private void setClient(PrincipalName principalName) throws KrbException {
    if (principalName.getRealm() == null) {
      principalName.setRealm(Config.getInstance().getDefaultRealm());
    }

    this.clientName = principalName;
    this.state = KrbAsReqState.INIT;
  }

  public KrbAsReqBuilder(PrincipalName principalName, KeyTab keyTab) throws KrbException {
    setClient(principalName);
    this.keyTab = keyTab;
    this.password = null;
  }

  public KrbAsReqBuilder(PrincipalName principalName, char[] password) throws KrbException {
    setClient(principalName);
    // Keeps a private copy so that destroy wipes only this array and later edits to the caller's
    // array have no effect here.
    this.password = password.clone();
    this.keyTab = null;
  }

  /**
   * Derives one key per default encryption type from the password. Each type's salt and parameters
   * come from paData where present, otherwise from a shared fallback salt. Keytab builders get an
   * IllegalStateException.
   */
  public EncryptionKey[] getKeys()
    throws KrbException
  {
    checkState(KrbAsReqState.REQ_OK, STRINGS[11]);

    if (this.password == null) {
      throw new IllegalStateException(STRINGS[12]);
    }

    int[] types = EncryptionType.getDefaults(STRINGS[10]);

    EncryptionKey[] keys = new EncryptionKey[types.length];
    String salt = null;

    // First pass: only types whose PA data carries a salt get a key here. The last salt found
    // becomes the fallback. For example, with types [a, b, c] and a salt only for b, b's salt is
    // later used for a and c too.
    for (int i = 0; i < types.length; i++) {
      PAData.SaltAndParams saltAndParams = PAData.getSaltAndParams(types[i], this.paData);
      if (saltAndParams.salt != null) {
        salt = saltAndParams.salt;

        keys[i] = EncryptionKey.acquireSecretKey(
          this.password, saltAndParams.salt, types[i], saltAndParams.params);
      }
    }

    // With no salt in any PA entry, the client name's own salt is the fallback.
    if (salt == null) {
      salt = this.clientName.getSalt();
    }

    for (int j = 0; j < types.length; j++) {
      if (keys[j] == null)
      {
        PAData.SaltAndParams saltAndParams = PAData.getSaltAndParams(types[j], this.paData);

        keys[j] = EncryptionKey.acquireSecretKey(this.password, salt, types[j], saltAndParams.params);
      }

    }

    return keys;
  }

  public void setOptions(KDCOptions options) {
    checkState(KrbAsReqState.INIT, STRINGS[0]);
    this.options = options;
  }

  public void setTarget(PrincipalName targetName) {
    checkState(KrbAsReqState.INIT, STRINGS[1]);
    this.targetName = targetName;
  }

  public void setAddresses(HostAddresses addresses) { checkState(KrbAsReqState.INIT, STRINGS[6]);
    this.addresses = addresses;
  }

  /**
   * The etype list sent to the KDC comes from configured defaults for a password, or from defaults
   * combined with the keytab's keys for this client. Those keytab keys are destroyed once the list
   * is built.
   */
  private KrbAsReq buildRequest(EncryptionKey preauthKey) throws KrbException, IOException
  {
    int[] types;
    if (this.password != null) {
      types = EncryptionType.getDefaults(STRINGS[3]);
    }
    else {
      EncryptionKey[] keys = Krb5Util.keysFromJavaxKeyTab(
        this.keyTab, this.clientName);

      types = EncryptionType.getDefaults(STRINGS[2], keys);

      for (EncryptionKey keyTabKey : keys)
        keyTabKey.destroy();
    }

    return new KrbAsReq(preauthKey, this.options, this.clientName, this.targetName, this.startTime, this.endTime, this.renewTill, types, this.addresses);
  }

  private KrbAsReqBuilder processReply()
    throws KrbException, Asn1Exception, IOException
  {
    // Decryption has to use the same secret that built the request, so the keytab or password
    // branch mirrors the one in buildRequest.
    if (this.keyTab != null) {
      this.reply.decryptUsingKeyTab(this.keyTab, this.request, this.clientName);
    }
    else {
      this.reply.decryptUsingPassword(this.password, this.request, this.clientName);
    }
    if (this.reply.getPA() == null)
      return this;
    // Reply PA entries are appended after any existing ones, so salts from the earlier error stay
    // first. For example, 2 existing entries plus 3 from the reply give 5, with the reply's
    // entries at indices 2 to 4.
    if ((this.paData != null) && (this.paData.length != 0))
    {
      int replyCount = this.reply.getPA().length;
      if (replyCount > 0) {
        int oldCount = this.paData.length;
        this.paData = Arrays.copyOf(this.paData, this.paData.length + replyCount);
        System.arraycopy(this.reply.getPA(), 0, this.paData, oldCount, replyCount);
      }
    }
    else {
      this.paData = this.reply.getPA();
    }

    return this;
  }

  private KrbAsReqBuilder sendRequest()
    throws KrbException, IOException
  {
    // Allows exactly one retry. The first failure with code 24 or 25 sets it, and any later
    // failure is rethrown.
    int retried = 0;
    KdcComm kdcComm = new KdcComm(this.clientName.getRealmAsString());
    EncryptionKey preauthKey = null;
    do
    {
      try {
        // The first attempt passes a null preauthentication key. The retry passes the key derived
        // from the KDC error below.
        this.request = buildRequest(preauthKey);
        this.reply = new KrbAsRep(kdcComm.send(this.request.encode()));

        return this;
      } catch (KrbException e) {
        if ((retried != 0) || ((e.returnCode() != 24) && (e.returnCode() != 25)))
        {
          throw e;
        }

        debug.out(Krb5Debug.AS, STRINGS[4]);

        retried = 1;
        KRBError error = e.getError();

        if (this.password == null) {
          EncryptionKey[] keys = Krb5Util.keysFromJavaxKeyTab(
            this.keyTab, this.clientName);

          // The key matching the error's etype is cloned before the keytab keys are destroyed. If
          // none matches, the retry is sent without a preauthentication key.
          preauthKey = EncryptionKey.findKey(error.getEType(), keys);
          if (preauthKey != null) {
            preauthKey = (EncryptionKey)preauthKey.clone();
          }
          for (EncryptionKey keyTabKey : keys)
            keyTabKey.destroy();
        }
        else {
          PAData.SaltAndParams saltAndParams = PAData.getSaltAndParams(error.getEType(), error.getPA());

          // An etype of 0 in the error falls back to the first configured default etype with null
          // parameters, keeping the error's salt or the client's salt.
          if (error.getEType() == 0)
          {
            preauthKey = EncryptionKey.acquireSecretKey(this.password, saltAndParams.salt == null ? this.clientName.getSalt() : saltAndParams.salt, EncryptionType.getDefaults(STRINGS[5])[0], null);
          }
          else
          {
            preauthKey = EncryptionKey.acquireSecretKey(this.password, saltAndParams.salt == null ? this.clientName.getSalt() : saltAndParams.salt, error.getEType(), saltAndParams.params);
          }

        }

        // Replaces, rather than merges, any earlier PA data, so getKeys and processReply work from
        // the KDC's latest hints.
        this.paData = error.getPA();
      }

    }
    while (true);
  }

  public KrbAsReqBuilder action()
    throws KrbException, Asn1Exception, IOException
  {
    checkState(KrbAsReqState.INIT, STRINGS[7]);
    // The state changes before sending, so action cannot run twice, and it stays REQ_OK even if
    // sending or decryption throws.
    this.state = KrbAsReqState.REQ_OK;
    return sendRequest().processReply();
  }

  public Credentials getCreds()
    throws Exception
  {
    checkState(KrbAsReqState.REQ_OK, STRINGS[13]);

    return this.reply.getCreds();
  }

  public com.ibm.security.krb5.internal.ccache.Credentials2 getCCreds()
  {
    checkState(KrbAsReqState.REQ_OK, STRINGS[14]);
    return this.reply.getCCreds();
  }

  /**
   * Only the password copy is zeroed. The keytab reference and the reply are left as they are, but
   * every getter now fails its state check.
   */
  public void destroy() {
    this.state = KrbAsReqState.DESTROYED;
    if (this.password != null) {
      Arrays.fill(this.password, '\0');
    }
  }

  /**
   * Message text combines the operation label, fixed STRINGS pieces and the expected state.
   */
  private void checkState(KrbAsReqState expected, String operation) {
    if (this.state != expected)
      throw new IllegalStateException(operation + STRINGS[9] + expected + STRINGS[8]);
  }
}
