/*
 * Builds a nested token. JSON claims are signed with an RSA private key using jose4j's
 * JsonWebSignature, and the compact JWS that results becomes the payload of a JsonWebEncryption
 * encrypted to an RSA public key given as JWK JSON. The method never throws: it reports through a
 * map whose "s" entry is "200" or "500" and whose "v" entry holds the compact JWE or the exception
 * message.
 */
package com.valrotia.android.stock.push;

import com.valrotia.android.stock.ReferenceData;

import org.jose4j.jwe.JsonWebEncryption;
import org.jose4j.jwk.PublicJsonWebKey;
import org.jose4j.jwk.RsaJsonWebKey;
import org.jose4j.jws.JsonWebSignature;
import org.jose4j.jwt.JwtClaims;

import java.security.interfaces.RSAPrivateKey;
import java.util.HashMap;
import java.util.Map;

public class JwtFactory
{
    // Signs the claims with the private key, then encrypts the signed JWT for the given public key set.
    public static Map<String, String> createSignedJwt(String rawKeys, RSAPrivateKey ovkPrivateKey, String kid
            , String boCode, String appCode, int iat, int exp, String jti, String payload)
    {
        Map<String, String> returnObj = new HashMap<String, String>();
        try
        {
            // rawKeys must be the JSON of a single RSA JWK, because any other key type fails the
            // cast and ends in the catch block. The key's own kid is replaced by "rk1", which then
            // becomes the JWE kid header.
            RsaJsonWebKey retrievalKey = (RsaJsonWebKey) PublicJsonWebKey.Factory.newPublicJwk(rawKeys);
            retrievalKey.setKeyId("rk1");

            JwtClaims claimsToBeSigned = new JwtClaims();
            claimsToBeSigned.setIssuer(boCode);
            claimsToBeSigned.setAudience(appCode);
            // The iat argument sets expiry that many minutes ahead and exp sets not-before that
            // many minutes back, so 10 and 10 give a token valid from ten minutes before issuance
            // to ten minutes after. jti only fills the subject, since the token ID is generated at
            // random.
            claimsToBeSigned.setExpirationTimeMinutesInTheFuture(iat);
            claimsToBeSigned.setGeneratedJwtId();
            claimsToBeSigned.setIssuedAtToNow();
            claimsToBeSigned.setNotBeforeMinutesInThePast(exp);
            claimsToBeSigned.setSubject(jti);
            claimsToBeSigned.setClaim("ev", payload);

            JsonWebSignature ovkSigner = new JsonWebSignature();
            ovkSigner.setPayload(claimsToBeSigned.toJson());
            ovkSigner.setKey(ovkPrivateKey);
            ovkSigner.setKeyIdHeaderValue("sk1");
            ovkSigner.setAlgorithmHeaderValue("RS256");               // use alg RS256

            String signedJwt = ovkSigner.getCompactSerialization();

            // Wrap signedJwt inside jwe.
            JsonWebEncryption builder = new JsonWebEncryption();
            builder.setAlgorithmHeaderValue("RSA-OAEP");
            builder.setEncryptionMethodHeaderParameter("A128CBC-HS256");
            builder.setKey(retrievalKey.getPublicKey());
            builder.setKeyIdHeaderValue(retrievalKey.getKeyId());
            // The caller's kid travels in a separate custom "keyID" header, not in the standard
            // kid header.
            builder.setHeader("keyID", kid);
            builder.setContentTypeHeaderValue("JWT");
            builder.setPayload(signedJwt);

            String resJwe = builder.getCompactSerialization();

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
