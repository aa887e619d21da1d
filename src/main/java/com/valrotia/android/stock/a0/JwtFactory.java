package com.valrotia.android.stock.a0;

import com.valrotia.android.stock.ReferenceData;

import i.b.e.p;
import i.b.f.e_2;
import i.b.f.f_2;
import i.b.g.d_2;
import i.b.h.a;

import java.security.interfaces.RSAPrivateKey;
import java.util.HashMap;
import java.util.Map;

/**
 * Builds a JWT signed with the app's RSA private key, then wraps it in a JWE encrypted to the
 * server's public key. Callers get a result map rather than an exception.
 */
public class JwtFactory
{
    // Signs the claims with the private key, then encrypts the signed JWT for the given public key set.
    public static Map<String, String> createSignedJwt(String rawKeys, RSAPrivateKey ovkPrivateKey, String kid
            , String boCode, String appCode, int iat, int exp, String jti, String payload)
    {
        // Result contract: "s" holds "200" or "500". "v" holds the JWE on success or the exception
        // message on failure.
        Map<String, String> returnObj = new HashMap<String, String>();
        try
        {
            f_2 retrievalKey = (f_2) e_2.a.a(rawKeys);
            // The key id set here is separate from the "keyID" header added to the JWE below.
            retrievalKey.l("rk1");

            a claimsToBeSigned = new a();
            claimsToBeSigned.j(boCode);
            claimsToBeSigned.b(appCode);
            claimsToBeSigned.e(iat);
            claimsToBeSigned.f();
            claimsToBeSigned.i();
            claimsToBeSigned.m(exp);
            claimsToBeSigned.o(jti);
            claimsToBeSigned.c("ev", payload);

            d_2 ovkSigner = new d_2();
            ovkSigner.z(claimsToBeSigned.p());
            ovkSigner.p(ovkPrivateKey);
            ovkSigner.q("sk1");
            // The signature is RS256, so ovkPrivateKey must be an RSA key.
            ovkSigner.l("RS256");               // use alg RS256

            String signedJwt = ovkSigner.s();

            // Wrap signedJwt inside jwe.
            p builder = new p();
            // The content key is wrapped with RSA-OAEP to the server key, and the payload is
            // encrypted with A128CBC-HS256.
            builder.l("RSA-OAEP");
            builder.z("A128CBC-HS256");
            builder.p(retrievalKey.u());
            builder.q(retrievalKey.c());
            builder.n("keyID", kid);
            builder.m("JWT");
            // The signed compact JWT is the plaintext of the JWE.
            builder.B(signedJwt);

            String resJwe = builder.s();

            ReferenceData.debugLog("JWT=" + resJwe);

            returnObj.put("s", "200");
            returnObj.put("v", resJwe);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            ReferenceData.debugLog(ex.getMessage());
            returnObj.put("s", "500");
            returnObj.put("v", ex.getMessage());
        }

        return returnObj;
    }
}
