/*
 * Encodes an AS-REQ from optional PA-DATA and a request body; there is no decoding path. Field
 * tags start at 1, as the KDC-REQ definition requires, and the whole SEQUENCE is wrapped in
 * application tag 10.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.util.DerOutputStream;

import java.io.IOException;

/**
 * AS-REQ ::= [APPLICATION 10] KDC-REQ; KDC-REQ ::= SEQUENCE { pvno [1] INTEGER (5),
 * msg-type [2] INTEGER (10), padata [3] SEQUENCE OF PA-DATA OPTIONAL, req-body [4] KDC-REQ-BODY }.
 */
public class ASReq
{
  private final PAData[] paData;
  private final KDCReqBody reqBody;

  public ASReq(PAData[] paData, KDCReqBody reqBody)
  {
    this.paData = paData;
    this.reqBody = reqBody;
  }

  public KDCReqBody getReqBody()
  {
    return this.reqBody;
  }

  public byte[] asn1Encode() throws IOException
  {
    DerOutputStream req = new DerOutputStream()
        .putExplicit(1, new DerOutputStream().putInteger(5))
        .putExplicit(2, new DerOutputStream().putInteger(10));
    // padata is written only when there is at least one entry, so a null or empty array leaves
    // field 3 out instead of sending an empty SEQUENCE.
    if (this.paData != null && this.paData.length > 0) {
      DerOutputStream pa = new DerOutputStream();
      for (PAData p : this.paData) {
        pa.write(p.asn1Encode());
      }
      req.putExplicit(3, new DerOutputStream().putSequence(pa));
    }
    req.putExplicit(4, this.reqBody.asn1Encode());
    return new DerOutputStream().putApplication(10, new DerOutputStream().putSequence(req).toByteArray()).toByteArray();
  }
}
