/*
 * Converts between the app's request and reply objects and the JSON messages exchanged with the
 * server. Each create method builds a JSON object and usually appends device fields through
 * addDeviceInfo. It then passes the text to envelopeCrypto.encode, has macAuthenticator compute a
 * MAC over the encoded content, IV, target value and type string, and wraps those values with the
 * type in an outgoing message. Incoming, decodeJsonMessage flattens a JSON object into a string
 * map for decodeMessage. decodeMessage checks the MAC, decrypts the payload (error payloads are
 * only Base64-decoded) and picks a private parser by the type field. The two collaborators and the
 * device strings are fixed at construction and shared by the methods.
 */
package app.pin.crypto;

import android.content.Context;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import miteno.message.MitenoMessage;
import miteno.message.MitenoMessageBuilder;
import miteno.message.CertificateContainer;
import miteno.message.ChangePinResult;
import miteno.message.ErrorPayload;
import miteno.message.EncryptedMessage;
import miteno.message.ExpiringList;
import miteno.message.GeneratePukResult;
import miteno.message.KeyNamesResponse;
import miteno.message.M2Body;
import miteno.message.MapResponse;
import miteno.message.MessageBody;
import miteno.message.MessageParams;
import miteno.message.MessageRecord;
import miteno.message.MessageTarget;
import miteno.message.MultiSignatureResponse;
import miteno.message.ParcelableBase;
import miteno.message.ParcelableStringPair;
import miteno.message.PingBody;
import miteno.message.RecoverPinResult;
import miteno.message.ServerBBody;
import miteno.message.SignatureCallbackResult;
import miteno.message.SimpleMessage;
import miteno.message.StringListBody;
import miteno.message.StringPair;

import digest.DigestAlgorithm;

import fi.cyravan.alaudacore.api.MitenoClient;
import fi.cyravan.alaudacore.api.Certificate;
import fi.cyravan.alaudacore.api.ErrorCode;
import fi.cyravan.alaudacore.api.KeyDefinition;
import fi.cyravan.alaudacore.api.StringUtil;

import resources.ResourceStrings;

import support.HkdfGenerator;
import support.HkdfParams;
import support.LogBuilder;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyAgreement;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All fields are final and assigned once in the constructor; the methods keep no state of their
 * own between calls, so any state across calls lives only in the two collaborators.
 */
public class MessageCodec {

    /**
     * Turns outgoing JSON text into a pair whose first element is used as message content and
     * whose second is used as IV, and turns incoming payload bytes plus their IV back into text.
     */
    private final TextCodec envelopeCrypto;
    /**
     * Computes the MAC for outgoing messages and checks it on incoming ones; in both directions
     * the type string given to it is the same one stored on the message.
     */
    private final RemoteVerifier macAuthenticator;
    /**
     * Sent as the version field; Integer.toString(16) with no radix argument yields the decimal
     * text "16".
     */
    private final String protocolVersion;
    /**
     * These device strings are read once, when the codec is built, and copied into each request
     * that calls addDeviceInfo.
     */
    private final String osName;
    private final String osVersion;
    private final String deviceModel;
    /**
     * Read only by parseSignatureRequestData to look up the localized default display text; null
     * is allowed and selects the literal English fallback.
     */
    private final Context context;

    /**
     * @param context may be null; a default signature request text is used then
     */
    public MessageCodec(TextCodec envelopeCrypto, RemoteVerifier macAuthenticator, Context context) {
        this.envelopeCrypto = envelopeCrypto;
        this.macAuthenticator = macAuthenticator;
        this.protocolVersion = Integer.toString(16);
        this.osName = "Android";
        this.osVersion = Build.VERSION.RELEASE;
        this.deviceModel = Build.MODEL;
        this.context = context;
    }

    /**
     * Parses a multisignaturecallback reply. All six keys are required: getJSONArray and getString
     * throw JSONException when one is missing, and decodeMessage then reports INVALID_REQ. The
     * scalar values go into generic setters of MultiSignatureResponse: subject via setUuid,
     * oauthtoken via setIv, signaturealg via setContent, signaturetime via setTransId and status
     * via setMac, so readers must use the matching getters.
     */
    private ParcelableBase parseMultiSignatureResponse(String decrypted) throws JSONException {
        JSONObject json = new JSONObject(decrypted);
        List<String> multisignature = new ArrayList<>();
        JSONArray signatureArray = json.getJSONArray("multisignature");
        // Signatures are copied in the order the server sent them; an empty array gives an empty
        // list, not an error.
        for (int i = 0; i < signatureArray.length(); ++i) {
            multisignature.add(signatureArray.getString(i));
        }
        String subject = json.getString("subject");
        String oauthToken = json.getString("oauthtoken");
        String signatureAlg = json.getString("signaturealg");
        String signatureTime = json.getString("signaturetime");
        String status = json.getString("status");

        MultiSignatureResponse result = new MultiSignatureResponse(multisignature);
        result.setUuid(subject);
        result.setIv(oauthToken);
        result.setContent(signatureAlg);
        result.setTransId(signatureTime);
        result.setMac(status);

        return result;
    }

    /**
     * Parses a multisignature reply into an ExpiringList of display texts, one key id and a
     * timeout. multidtbd and keyid are required; the timeout stays 0 when the key is absent.
     */
    private ParcelableBase parseMultiDtbdResponse(String decrypted) throws JSONException {
        JSONObject json = new JSONObject(decrypted);
        List<String> multidtbd = new ArrayList<>();
        JSONArray dtbdArray = json.getJSONArray("multidtbd");
        for (int i = 0; i < dtbdArray.length(); ++i) {
            multidtbd.add(dtbdArray.getString(i));
        }
        String keyId = json.getString("keyid");

        // Timeout might not always be provided
        long timeoutMillis = 0;
        if (json.has("timeout")) {
            Log.d("n", LogBuilder.start("TimeoutMillis (pre-parse)").append(json.getString("timeout")).toString());
            // getString also accepts a JSON number, so 30000 becomes "30000" and then 30000L. A
            // non-numeric text makes Long.parseLong throw NumberFormatException, which is not a
            // JSONException, so decodeMessage reports it as INTERNAL_ERROR rather than
            // INVALID_REQ.
            timeoutMillis = Long.parseLong(json.getString("timeout"));
            Log.d("n", "TimeoutMillis (post-parse)" + timeoutMillis);
        }

        return new ExpiringList(multidtbd, keyId, timeoutMillis);
    }

    /**
     * Parses a multisrp6init reply: only the required multiserverb array is read, copied in server
     * order into a StringListBody; other keys are ignored.
     */
    private ParcelableBase parseMultiServerBResponse(String decrypted) throws JSONException {
        JSONObject json = new JSONObject(decrypted);
        JSONArray serverBArray = json.getJSONArray("multiserverb");
        List<String> multiserverb = new ArrayList<>();
        for (int i = 0; i < serverBArray.length(); ++i) {
            multiserverb.add(serverBArray.getString(i));
        }

        return new StringListBody(multiserverb);
    }

    /**
     * Parses a signaturecallback reply leniently: optString returns an empty string for each
     * absent key, so a reply missing fields still yields a SignatureCallbackResult. Only text that
     * is not a JSON object fails here.
     */
    private ParcelableBase parseSignatureResult(String decrypted) throws JSONException {
        JSONObject json = new JSONObject(decrypted);
        // Both log lines print only the key names of the payload, never the values.
        Log.d("n", "Signature payload=" + json.names());

        Log.d("n", "Sign payload=" + json.names());
        String subject = json.optString("subject");
        String oauthToken = json.optString("oauthtoken");
        String signature = json.optString("signature");
        String signatureAlg = json.optString("signaturealg");
        String signatureTime = json.optString("signaturetime");
        String status = json.optString("status");

        SignatureCallbackResult result = new SignatureCallbackResult();
        result.setSubject(subject);
        result.setOauthToken(oauthToken);
        result.setSignature(signature);
        result.setSignatureAlg(signatureAlg);
        result.setSignatureTime(signatureTime);
        result.setStatus(status);

        return result;
    }

    /**
     * Parses a signature push into a MessageRecord. Only keyid is required. dtbs, algorithm and
     * hashalgorithm default to empty strings, mimetype to text/plain, timeout to "0" and dtbd to a
     * display text.
     */
    private ParcelableBase parseSignatureRequestData(String decrypted) throws JSONException {

        JSONObject json = new JSONObject(decrypted);

        String dtbs;
        String dtbd;
        String mimetype;
        String algorithm;
        String hashalgorithm;
        String keyid;
        String timeout;

        dtbs = json.optString("dtbs");

        if (json.has("dtbd")) {
            dtbd = json.getString("dtbd");
        } else {
            // Without a dtbd the user still sees a request text: the localized resource when a
            // Context was given, otherwise the English literal.
            dtbd = context != null ? context.getString(ResourceStrings.SIGNATURE_REQUEST) : "Signature request";
        }

        if (json.has("mimetype")) {
            mimetype = json.getString("mimetype");
        } else {
            mimetype = "text/plain";
        }
        algorithm = json.optString("algorithm");
        hashalgorithm = json.optString("hashalgorithm");

        keyid = json.getString("keyid");

        // The default "0" keeps Long.parseLong below from failing when timeout is absent; a
        // present but non-numeric value still throws NumberFormatException.
        timeout = json.optString("timeout","0");

        // MessageRecord's generic setters carry these values: algorithm in content, hashalgorithm
        // in mac, dtbd in token, dtbs in iv, keyid in transId and mimetype in type. Code that
        // reads the record must use the same getters.
        MessageRecord result = new MessageRecord();
        result.setContent(algorithm);
        result.setMac(hashalgorithm);
        result.setToken(dtbd);
        result.setIv(dtbs);
        result.setTransId(keyid);
        result.setType(mimetype);
        // The text is parsed only now, so for example timeout "120" stores 120 and an absent
        // timeout stores 0.
        result.setTimeoutSeconds(Long.parseLong(timeout));

        return result;
    }

    /**
     * Parses a verifypuk reply: the required m2 plus a serverparts array of keyid and serverpart
     * objects, collected into a map. A repeated keyid keeps only the last serverpart, because
     * HashMap.put replaces the earlier value.
     */
    private ParcelableBase parseServerPartsResponse(String decrypted) throws JSONException {
        JSONObject json = new JSONObject(decrypted);

        String m2 = json.getString("m2");

        Map<String, String> serverParts = new HashMap<>();

        JSONArray array = json.getJSONArray("serverparts");

        for (int i = 0; i < array.length(); i++) {
            // The cast expects each element to be an object; a string element throws
            // ClassCastException, which decodeMessage reports as INTERNAL_ERROR instead of
            // INVALID_REQ.
            JSONObject obj = (JSONObject)array.get(i);
            String keyId = obj.getString("keyid");
            String serverPart = obj.getString("serverpart");
            serverParts.put(keyId, serverPart);
        }

        return new MessageParams(m2, serverParts);
    }

    /**
     * Parses a verifyqr reply. status and keynames are required. retrytoken and usesamkey are
     * optional and stay null when absent, so callers can tell an absent value from an empty one.
     */
    private ParcelableBase parseKeyNamesResponse(String decrypted) throws JSONException {
        JSONObject json = new JSONObject(decrypted);

        KeyNamesResponse result = new KeyNamesResponse();

        String useSamKey = null;
        String retryToken = null;
        String status = json.getString("status");

        if (json.has("retrytoken")) {
            retryToken = json.getString("retrytoken");
        }

        if (json.has("usesamkey")) {
            useSamKey = json.getString("usesamkey");
        }

        JSONArray keyNames = json.getJSONArray("keynames");
        // Key names are added in array order and duplicates are kept; an empty array yields a
        // response with no names but with its status set.
        for (int i = 0; i < keyNames.length(); ++i) {
            JSONObject keyName = keyNames.getJSONObject(i);
            String name = keyName.getString("name");
            String keyId = keyName.getString("keyid");
            result.addKeyName(new KeyNamesResponse.KeyName(name, keyId));
        }

        result.setStatus(status);
        result.setRetryToken(retryToken);
        result.setUseSamKey(useSamKey);

        return result;
    }

    /**
     * Parses an enrolldata reply into a pair with status first and msisdn second; both keys are
     * required.
     */
    private ParcelableBase parseEnrollStatusResponse(String decrypted) throws JSONException {
        JSONObject json = new JSONObject(decrypted);
        String status = json.getString("status");
        String msisdn = json.getString("msisdn");
        return new ParcelableStringPair(status, msisdn);
    }

    /**
     * Writes the same four device fields into every request that calls it. Callers invoke it after
     * adding their own fields, and put replaces existing keys, so a request field named os,
     * osversion, version or model would be overwritten.
     */
    private void addDeviceInfo(JSONObject json) throws JSONException {
        json.put("os", osName);
        json.put("osversion", osVersion);
        json.put("version", protocolVersion);
        json.put("model", deviceModel);
    }

    /**
     * Parses an enrollsrp6 reply: status plus a keyparts array mapped from keyid to keypart inside
     * a MapResponse. As in parseServerPartsResponse, later duplicate key ids replace earlier ones,
     * and non-object elements fail the cast.
     */
    private ParcelableBase parseKeyPartsResponse(String decrypted) throws JSONException {
        JSONObject json = new JSONObject(decrypted);

        String status = json.getString("status");
        JSONArray array = json.getJSONArray("keyparts");

        Map<String, String> keyParts = new HashMap<>();

        for (int i = 0; i < array.length(); i++) {
            JSONObject obj = (JSONObject)array.get(i);
            String keyId = obj.getString("keyid");
            String keyPart = obj.getString("keypart");
            keyParts.put(keyId, keyPart);
        }

        MapResponse result = new MapResponse();
        result.setMap(keyParts);
        result.setStatus(status);

        return result;
    }

    /**
     * Parses the error payload that decodeMessage only Base64-decoded. errorcode is required;
     * errorsubcode stays null when absent.
     */
    private ParcelableBase parseErrorResponse(String decrypted) throws JSONException {
        JSONObject json = new JSONObject(decrypted);
        String errorCode = json.getString("errorcode");
        String errorSubCode = null;
        if (json.has("errorsubcode")) {
             errorSubCode = json.getString("errorsubcode");
        }

        Log.d("n", "Parsed error=" + errorCode + ", suberror=" + errorSubCode);

        ErrorPayload result = new ErrorPayload();

        result.setErrorCode(errorCode);
        result.setErrorSubCode(errorSubCode);

        return result;
    }

    /**
     * Parses a getuserdetails reply. The scalars are optional: msisdn and state become empty
     * strings, has_sim becomes false, and wpkiprofile, language and preferredsigningmethod stay
     * null. The certificates array and each entry's signatureprofiles array are required and throw
     * JSONException when missing.
     */
    private ParcelableBase parseUserDetailsResponse(String decrypted) throws JSONException {
        JSONObject json = new JSONObject(decrypted);

        String msisdn = json.optString("msisdn");
        // optBoolean also accepts the strings "true" and "false" regardless of case; absence or
        // any other value gives false.
        boolean hasSam = json.optBoolean("has_sim");
        String wpkiProfile = null;
        String state = json.optString("state");
        String language = null;
        String preferredSigningMethod = null;

        if (json.has("wpkiprofile")) {
            wpkiProfile = json.getString("wpkiprofile");
        }

        if (json.has("language")) {
            language = json.getString("language");
        }

        if (json.has("preferredsigningmethod")) {
            preferredSigningMethod = json.getString("preferredsigningmethod");
        }

        JSONArray certArray = json.getJSONArray("certificates");
        List<Certificate> certificates = new ArrayList<>();
        for (int i = 0; i < certArray.length(); i++) {
            JSONObject certObj = (JSONObject)certArray.get(i);

            // Each certificate field uses optString, so a missing field becomes an empty string
            // rather than null.
            Certificate cert = new Certificate();
            cert.setCertificate(certObj.optString("certificate"));
            cert.setKeyId(certObj.optString("keyid"));
            cert.setKeyName(certObj.optString("keyname"));
            cert.setKeyDef(certObj.optString("keydef"));
            cert.setSubject(certObj.optString("subject"));
            cert.setStatus(certObj.optString("status"));
            cert.setValidUntil(certObj.optString("validuntil"));

            JSONArray profileArray = certObj.getJSONArray("signatureprofiles");
            List<String> signProfiles = new ArrayList<>();
            for (int j = 0; j < profileArray.length(); j++) {
                signProfiles.add(profileArray.getString(j));
            }
            cert.setSignatureProfiles(signProfiles);

            certificates.add(cert);
        }

        // CertificateContainer's generic setters carry the user fields: has_sim in active, msisdn
        // in name, preferredsigningmethod in alias, wpkiprofile in hash, state in label and
        // language in description.
        CertificateContainer result = new CertificateContainer();

        result.setCertificates(certificates);
        result.setActive(hasSam);
        result.setName(msisdn);
        result.setAlias(preferredSigningMethod);
        result.setHash(wpkiProfile);
        result.setLabel(state);
        result.setDescription(language);

        return result;
    }

    /**
     * Entry point for a raw JSON message. It flattens the top-level keys into a string map and
     * hands the map to decodeMessage, so both entry points share the same MAC check, decryption
     * and dispatch.
     */
    public MitenoMessage decodeJsonMessage(String json)
        throws IOException,
               InvalidAlgorithmParameterException,
               InvalidKeyException,
               KeyStoreException,
               NoSuchAlgorithmException,
               UnrecoverableKeyException,
               CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {

        // An empty string is rejected here with IllegalArgumentException rather than reaching the
        // JSON parser, which would fail with JSONException instead.
        if (json == null || json.isEmpty()) {
            Log.d("n", "Null json");
            throw new IllegalArgumentException("Null json");
        }

        // Text that is not a JSON object throws JSONException here, before any MAC check and
        // without any fault being sent.
        JSONObject jobj = new JSONObject(json);
        Log.d("n", "JSONObject: " + jobj);

        Map<String,String> data = new HashMap<>();
        Iterator<String> it = jobj.keys();

        while (it.hasNext()) {
            String key = it.next();
            Log.d("n", "Key:" + key);
            // getString turns numbers and booleans into their text form and nested objects or
            // arrays into JSON text, so every top-level value fits into the String map.
            String val = jobj.getString(key);
            data.put(key, val);
        }

        Log.d("n", "Data:" + data);

        return decodeMessage(data);
    }

    /**
     * Builds a verifyqr request with the QR token and, only when samKeys has entries, a samkeys
     * array of its key names. The map's values are never sent. samKeys must not be null, since
     * isEmpty is called on it. Unlike most builders, the result is a SimpleMessage.
     */
    public SimpleMessage createVerifyQrRequest(String token, Map<String, String> samKeys, MessageTarget target)
        throws IOException,
               InvalidAlgorithmParameterException,
               InvalidKeyException,
               KeyStoreException,
               NoSuchAlgorithmException,
               UnrecoverableKeyException,
               CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {

        JSONObject json = new JSONObject();

        json.put("token", token);

        if (!samKeys.isEmpty()) {
            JSONArray samKeyArray = new JSONArray();
            // The array follows the map's own key iteration order.
            for (String samKey : samKeys.keySet()) {
                samKeyArray.put(samKey);
            }
            json.put("samkeys", samKeyArray);
        }

        addDeviceInfo(json);

        Log.d("n", "Build payload: " + json.names());
        String message = json.toString();

        // Each request follows the same steps: encode the JSON, then have the MAC computed over
        // the encoded content, its IV, the target value and the type string. The type passed to
        // computeMac must equal the type set on the message, or the server-side check will not
        // match.
        StringPair result = this.envelopeCrypto.encode(message);
        String mac = this.macAuthenticator.computeMac(result.getFirst(), result.getSecond(), target.getValue(), "verifyqr");

        return new SimpleMessage(result.getFirst(), result.getSecond(), target, mac, "verifyqr");
    }

    /**
     * Builds an enrolldata request. appid and fcmtoken sit in the outer JSON. The secret, smstoken
     * and qrtoken are grouped in a nested object that is encrypted to the server's public key when
     * one is given. Without a key that object is only Base64-encoded. The whole request then gets
     * the usual envelope encoding and MAC.
     */
    public MitenoMessage createEnrollDataRequest(String appId, String qrToken, String smsToken, String kdfToken,
                                                 String fcmToken, String serverKeyRef, String serverPublicKey, boolean useAes256, MessageTarget target)
        throws IOException,
               InvalidAlgorithmParameterException,
               InvalidKeyException,
               KeyStoreException,
               NoSuchAlgorithmException,
               UnrecoverableKeyException,
               CertificateException, InvalidKeySpecException,
               BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {


        JSONObject json = new JSONObject();
        json.put("appid", appId);
        json.put("fcmtoken", fcmToken);

        // Only this inner object is sealed with the server key, and its serialized text, not its
        // structure, is what gets encrypted.
        JSONObject hiddenJson = new JSONObject();
        hiddenJson.put("secret", kdfToken);
        hiddenJson.put("smstoken", smsToken);
        hiddenJson.put("qrtoken", qrToken);

        // With a server key, tokendata holds ciphertext. The EC path also fills publickey and iv;
        // the RSA path leaves them null, and put with a null value removes the key, so neither
        // field is sent.
        if (serverPublicKey != null) {

            String[] output;

            // The EC path is chosen only when serverKeyRef starts with "EC-". A null serverKeyRef,
            // or any other value, uses RSA OAEP instead.
            if (serverKeyRef == null ? false : serverKeyRef.startsWith("EC-")) {

                try {
                    Log.d("w", "Server public key:" + serverPublicKey);

                    // Parse the server's public key
                    byte[] serverKeyBytes = Base64.decode(serverPublicKey.getBytes(), Base64.DEFAULT);
                    KeyFactory factory = KeyFactory.getInstance("EC");
                    X509EncodedKeySpec specServer = new X509EncodedKeySpec(serverKeyBytes);
                    PublicKey serverPub = factory.generatePublic(specServer);

                    // Generate an ephemeral key pair for the app
                    KeyPairGenerator kpg = KeyPairGenerator.getInstance("EC");
                    // The ephemeral pair is on secp384r1. The server key must use the same curve,
                    // or doPhase throws InvalidKeyException. The resulting ECDH secret is 48
                    // bytes.
                    kpg.initialize(new ECGenParameterSpec("secp384r1"));
                    KeyPair kp = kpg.generateKeyPair();
                    PrivateKey privateKey = kp.getPrivate();
                    PublicKey publicKey = kp.getPublic();

                    // Agree on a shared ECDH secret with the server
                    KeyAgreement keyAgreement = KeyAgreement.getInstance("ECDH");
                    keyAgreement.init(privateKey);
                    keyAgreement.doPhase(serverPub, true);
                    // A fresh key pair per call gives each enrolldata request its own shared
                    // secret; the server can derive the same value only from the ephemeral public
                    // key sent as publickey.
                    byte[] secret = keyAgreement.generateSecret();

                    // HKDF an AES key
                    HkdfGenerator hkdf = new HkdfGenerator(new DigestAlgorithm());
                    // No salt and no info are given, so the server must also use empty parameters
                    // and the same digest to derive matching key bytes from the 48-byte secret.
                    hkdf.init(new HkdfParams(secret, null, null));

                    byte[] aesKey = new byte[32];
                    // 32 bytes is an AES-256 key; SecretKeySpec below takes the same offset 0 and
                    // length 32.
                    hkdf.generateBytes(aesKey, 0, 32);

                    // Generate random IV
                    byte[] iv = new byte[16];
                    SecureRandom random = new SecureRandom();
                    // A new random 16-byte IV per message matches the AES block size that CBC
                    // requires; it travels as the iv field so the server can decrypt.
                    random.nextBytes(iv);

                    // Encrypt payload using AES-256
                    SecretKeySpec skeySpec = new SecretKeySpec(aesKey, 0, 32, "AES");
                    // The plaintext is padded to a multiple of 16 bytes, so for example 90 bytes
                    // of token JSON become 96 bytes of ciphertext.
                    Cipher c = Cipher.getInstance("AES/CBC/PKCS7Padding");
                    c.init(Cipher.ENCRYPT_MODE, skeySpec, new IvParameterSpec(iv));
                    byte[] payload = c.doFinal(hiddenJson.toString().getBytes());

                    // Position matters: index 0 is tokendata, 1 the app's ephemeral public key
                    // encoding and 2 the IV, and the puts after the branches read them by these
                    // indexes.
                    output = new String[]{
                            Base64.encodeToString(payload, Base64.NO_WRAP),
                            Base64.encodeToString(publicKey.getEncoded(), Base64.NO_WRAP),
                            Base64.encodeToString(iv, Base64.NO_WRAP),
                    };
                } catch (GeneralSecurityException e) {
                    Log.e("w", "Failed to encrypt tokens", e);
                    // Java's precise rethrow lets this catch name GeneralSecurityException while
                    // the method still declares only the specific checked subtypes the try block
                    // can throw.
                    throw e;
                }

            } else {
                try {
                    Log.d("w", "Server public key:" + serverPublicKey);
                    byte[] serverKeyBytes = Base64.decode(serverPublicKey.getBytes(), Base64.DEFAULT);
                    X509EncodedKeySpec specServer = new X509EncodedKeySpec(serverKeyBytes);
                    KeyFactory factory = KeyFactory.getInstance("RSA");

                    PublicKey serverKey =  factory.generatePublic(specServer);
                    // OAEP with SHA-256 caps the plaintext size. With a 2048-bit key, for example,
                    // the cap is 256 - 2*32 - 2 = 190 bytes, so larger token JSON makes doFinal
                    // throw.
                    Cipher cipher = Cipher.getInstance("RSA/NONE/OAEPWithSHA256AndMGF1Padding");
                    cipher.init(Cipher.ENCRYPT_MODE, serverKey);
                    byte[] payload = cipher.doFinal(hiddenJson.toString().getBytes());

                    // Only tokendata carries data here; the two null entries make the puts below
                    // drop publickey and iv.
                    output = new String[]{
                            Base64.encodeToString(payload, Base64.NO_WRAP),
                            null,
                            null,
                    };
                } catch (GeneralSecurityException e) {
                    Log.e("w", "Failed to encrypt tokens", e);
                    throw e;
                }
            }

            json.put("tokendata", output[0]);
            json.put("publickey", output[1]);
            json.put("iv", output[2]);

        } else {
            // Without a server key the inner JSON is Base64-encoded from UTF-8 bytes and sent as
            // tokendata with no publickey or iv; the outer envelope still encodes it with the rest
            // of the request.
            json.put("tokendata", Base64.encodeToString(hiddenJson.toString().getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
        }

        // The flag is sent as the string "true", not a JSON boolean, and it is left out entirely
        // when useAes256 is false.
        if (useAes256) {
            json.put("useaes256", "true");
        }

        // Device fields are added after the optional fields and before serialization, so they are
        // part of the encoded and MAC-covered content.
        addDeviceInfo(json);

        Log.d("n", "Build payload: " + json.names());
        String message = json.toString();

        StringPair result = this.envelopeCrypto.encode(message);
        String mac = this.macAuthenticator.computeMac(result.getFirst(), result.getSecond(), target.getValue(), "enrolldata");

        return new MitenoMessage(result.getFirst(), result.getSecond(), target, mac, "enrolldata");
    }

    /**
     * Builds an appsign request carrying the display text, the data to sign with its MIME type and
     * encoding, the signature format and the signature profile.
     */
    public MitenoMessage createAppSignRequest(String dtbd, String dtbs, String dtbsMimeType, String dtbsEncoding,
                                              String mssFormat, String signatureProfile, MessageTarget target)
        throws IOException,
               InvalidAlgorithmParameterException,
               InvalidKeyException,
               KeyStoreException,
               NoSuchAlgorithmException,
               UnrecoverableKeyException,
               CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {

        JSONObject json = new JSONObject();
        json.put("dtbd", dtbd);
        json.put("dtbs", dtbs);
        json.put("mimetype", dtbsMimeType);
        json.put("encoding", dtbsEncoding);
        json.put("mssformat", mssFormat);
        json.put("signatureprofile", signatureProfile);

        addDeviceInfo(json);

        String message = json.toString();
        StringPair result = this.envelopeCrypto.encode(message);

        String mac = this.macAuthenticator.computeMac(result.getFirst(), result.getSecond(),
                target.getValue(), "appsign");

        return new MitenoMessageBuilder()
            .setContent(result.getFirst())
            .setIv(result.getSecond())
            .setTarget(target)
            .setMac(mac)
            .setType("appsign")
            .build();
    }

    /**
     * Builds a changepin request with one key id and its new verifier; a changepin reply is parsed
     * by decodeMessage into a ChangePinResult holding only its status.
     */
    public MitenoMessage createChangePinRequest(String keyId, String verifier, MessageTarget target)
        throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException,
        NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {

        JSONObject json = new JSONObject();
        json.put("keyid", keyId);
        json.put("verifier", verifier);

        addDeviceInfo(json);

        String message = json.toString();
        StringPair result = this.envelopeCrypto.encode(message);

        String mac = this.macAuthenticator.computeMac(result.getFirst(), result.getSecond(), target.getValue(),
                "changepin");

        return new MitenoMessageBuilder()
            .setContent(result.getFirst())
            .setIv(result.getSecond())
            .setTarget(target)
            .setMac(mac)
            .setType("changepin")
            .build();
    }

    /**
     * Builds a generatepuk request. Each key of serverParts yields one object holding keyid, the
     * server part and the verifytransid stored under the same key. A key missing from
     * verifyTransIds gives null, which put drops, so that object then has no verifytransid.
     */
    public MitenoMessage createGeneratePukRequest(String verifier,
                                                  Map<String, String> serverParts,
                                                  Map<String, String> verifyTransIds,
                                                  MessageTarget target)
        throws IOException,
               InvalidAlgorithmParameterException,
               InvalidKeyException,
               KeyStoreException,
               NoSuchAlgorithmException,
               UnrecoverableKeyException,
               CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {

        JSONObject json = new JSONObject();
        json.put("verifier", verifier);

        JSONArray partArray = new JSONArray();
        Iterator<String> iter = serverParts.keySet().iterator();
        while (iter.hasNext()) {
            String key = iter.next();

            JSONObject part = new JSONObject();
            part.put("keyid", key);
            part.put("serverpart", serverParts.get(key));
            part.put("verifytransid", verifyTransIds.get(key));

            partArray.put(part);
        }
        // The array goes under the singular key serverpart, the same name used for the value
        // inside each element.
        json.put("serverpart", partArray);

        addDeviceInfo(json);

        String message = json.toString();
        StringPair result = this.envelopeCrypto.encode(message);

        String mac = this.macAuthenticator.computeMac(result.getFirst(), result.getSecond(), target.getValue(),
                "generatepuk");

        return new MitenoMessageBuilder()
            .setContent(result.getFirst())
            .setIv(result.getSecond())
            .setTarget(target)
            .setMac(mac)
            .setType("generatepuk")
            .build();
    }

    /**
     * Builds a retryotp request whose payload is the retry token plus the device fields.
     */
    public MitenoMessage createRetryOtpRequest(String retryToken, MessageTarget target)
        throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException,
        NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {

        JSONObject json = new JSONObject();
        json.put("retrytoken", retryToken);

        addDeviceInfo(json);

        String message = json.toString();
        StringPair result = this.envelopeCrypto.encode(message);

        String mac = this.macAuthenticator.computeMac(result.getFirst(), result.getSecond(), target.getValue(),
                "retryotp");

        return new MitenoMessageBuilder()
            .setContent(result.getFirst())
            .setIv(result.getSecond())
            .setTarget(target)
            .setMac(mac)
            .setType("retryotp")
            .build();
    }

    /**
     * Wraps caller-supplied JSON text under any type string. The text is encoded exactly as given:
     * it is not parsed, no device fields are added and no JSONException can arise. The MAC uses
     * typeString, the same value set as the message type.
     */
    public MitenoMessage createTypedRequest(String typeString, MessageTarget target, String json)
        throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException,
        NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException, BadPaddingException,
        IllegalBlockSizeException, NoSuchPaddingException {

        StringPair res = this.envelopeCrypto.encode(json);

        String mac = this.macAuthenticator.computeMac(res.getFirst(), res.getSecond(), target.getValue(), typeString);

        return new MitenoMessageBuilder()
                .setContent(res.getFirst())
                .setIv(res.getSecond())
                .setMac(mac)
                .setType(typeString)
                .setTarget(target)
                .build();
    }

    /**
     * Builds a multisrp6init request: the clienta values in list order under multiclienta plus one
     * key id. The multiserverb list of the reply is parsed by parseMultiServerBResponse.
     */
    public MitenoMessage createMultiSrp6InitRequest(List<String> clientAList, String keyId, MessageTarget target)
        throws IOException,
               InvalidAlgorithmParameterException,
               InvalidKeyException,
               KeyStoreException,
               NoSuchAlgorithmException,
               UnrecoverableKeyException,
               CertificateException,
               BadPaddingException,
               IllegalBlockSizeException,
               NoSuchPaddingException, JSONException {


        JSONObject json = new JSONObject();

        JSONArray list = new JSONArray();
        for (String clientA : clientAList) {
            list.put(clientA);
        }
        json.put("multiclienta", list);
        json.put("keyid", keyId);

        addDeviceInfo(json);

        String message = json.toString();
        StringPair res = this.envelopeCrypto.encode(message);

        String mac = this.macAuthenticator.computeMac(res.getFirst(), res.getSecond(), target.getValue(), "multisrp6init");

        return new MitenoMessageBuilder()
                .setContent(res.getFirst())
                .setIv(res.getSecond())
                .setTarget(target)
                .setMac(mac)
                .setType("multisrp6init")
                .build();
    }

    /**
     * Builds a multisignaturecallback request from two lists sent as multiremotepart and multiiv.
     * Each list is copied in index order, and their sizes are not compared with each other.
     */
    public MitenoMessage createMultiSignatureCallbackRequest(List<String> multiremotepart, List<String> multiiv, MessageTarget target)
        throws IOException,
        InvalidAlgorithmParameterException,
        InvalidKeyException,
        KeyStoreException,
        NoSuchAlgorithmException,
        UnrecoverableKeyException,
        CertificateException,
        BadPaddingException,
        IllegalBlockSizeException,
        NoSuchPaddingException, JSONException {

        JSONObject json = new JSONObject();

        JSONArray multiRemPartList = new JSONArray();
        for (int i = 0; i < multiremotepart.size(); ++i) {
            multiRemPartList.put(multiremotepart.get(i));
        }
        json.put("multiremotepart", multiRemPartList);

        JSONArray multiIvList = new JSONArray();
        for (int i = 0; i < multiiv.size(); ++i) {
            multiIvList.put(multiiv.get(i));
        }
        json.put("multiiv", multiIvList);

        addDeviceInfo(json);

        String message = json.toString();
        StringPair res = this.envelopeCrypto.encode(message);

        String mac = this.macAuthenticator.computeMac(res.getFirst(), res.getSecond(), target.getValue(), "multisignaturecallback");

        return new MitenoMessage(res.getFirst(), res.getSecond(), target, mac, "multisignaturecallback");
    }

    /**
     * Decodes one incoming message from its string fields. The steps run in order: use uuid when
     * transid is absent, require type and payload, then, for non-error types, require an id,
     * verify the MAC and only then decrypt. Error payloads skip both the MAC check and decryption.
     * The result is built before parsing so a parse failure can report a fault for its
     * transaction.
     */
    public MitenoMessage decodeMessage(Map<String, String> data) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {

        String mac = data.get("mac");
        String transId = data.get("transid");
        String uuid = data.get("uuid");
        String encrypted = data.get("payload");
        String type = data.get("type");
        String iv = data.get("iv");

        // Some messages carry a uuid instead of a transid
        if (transId == null) {
            transId = uuid;
        }

        // Type is checked before the payload. Either one missing ends decoding with
        // IllegalArgumentException before the try block, so no fault is sent.
        if (type == null) {
            throw new IllegalArgumentException("Missing message type");
        }

        if (encrypted == null) {
            throw new IllegalArgumentException("Missing payload");
        }

        // Only the exact lower-case string "error" takes the path without MAC verification.
        boolean error = type.equals("error");

        String decrypted;

        if (error) {
            // Error message payload does not need decryption
            decrypted = new String(Base64.decode(encrypted.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP), StandardCharsets.UTF_8);

        } else {
            // The id is required only here because verifyResponse takes it as input; an error
            // message may arrive with neither transid nor uuid.
            if (transId == null) {
                throw new IllegalArgumentException("Missing transid/uuid");
            }

            // Verification runs on the Base64 text and the IV before anything is decoded, so a
            // payload with a mismatched MAC is rejected without being decrypted.
            if (!this.macAuthenticator.verifyResponse(encrypted, iv, transId, type, mac)) {
                Log.d("n", "Failed to validate MAC");
                throw new IllegalArgumentException("Invalid MAC");
            }

            Log.d("n", "Decoding " + encrypted);
            byte[] byteData = Base64.decode(encrypted.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
            // The IV is passed on as the received string.
            decrypted = this.envelopeCrypto.decode(byteData, iv);

            Log.d("n", "Decrypted payload");
        }

        // setEncrypted receives the error flag, so it is true for error messages and false for all
        // other types.
        MitenoMessage result = new MitenoMessageBuilder().setContent(decrypted)
                .setIv(iv)
                .setTarget(MessageTarget.forTransId(transId))
                .setMac(mac)
                .setType(type)
                .setEncrypted(error)
                .build();

        Log.d("n", "Parsing payload of message type " + type);

        try {
            // Each case either hands the decrypted text to a parser or reads one required field
            // inline; which body class is set depends only on the type string.
            switch (type) {
                case "signaturecallback":
                    result.setBody(parseSignatureResult(decrypted));
                    break;

                case "signature":
                    result.setBody(parseSignatureRequestData(decrypted));
                    break;

                case "verifyqr":
                    result.setBody(parseKeyNamesResponse(decrypted));
                    break;

                case "message":
                    String message = new JSONObject(decrypted).getString("message");
                    MessageBody messageBody = new MessageBody();
                    messageBody.setMessage(message);
                    result.setBody(messageBody);
                    break;

                case "ping":
                    String random = new JSONObject(decrypted).getString("random");
                    PingBody pingBody = new PingBody();
                    pingBody.setRandom(random);
                    result.setBody(pingBody);
                    break;

                case "srp6init":
                    String serverB = new JSONObject(decrypted).getString("serverb");
                    ServerBBody serverBBody = new ServerBBody();
                    serverBBody.setServerB(serverB);
                    result.setBody(serverBBody);
                    break;

                case "verifypuk":
                    result.setBody(parseServerPartsResponse(decrypted));
                    break;

                // A getdata reply gets no body; its decrypted text is available only as the
                // message content.
                case "getdata":
                    break;

                case "srp6verify":
                    String m2 = new JSONObject(decrypted).getString("m2");
                    M2Body m2Body = new M2Body(m2);
                    result.setBody(m2Body);
                    break;

                // generatepuk, changepin and recoverpin replies are reduced to their required
                // status string.
                case "generatepuk":
                    String statusGeneratePuk = new JSONObject(decrypted).getString("status");
                    GeneratePukResult genPukBody = new GeneratePukResult(statusGeneratePuk);
                    result.setBody(genPukBody);
                    break;

                case "changepin":
                    String statusChangePin = new JSONObject(decrypted).getString("status");
                    ChangePinResult changePinBody = new ChangePinResult(statusChangePin);
                    result.setBody(changePinBody);
                    break;

                case "enrollsrp6":
                    result.setBody(parseKeyPartsResponse(decrypted));
                    break;

                case "enrolldata":
                    result.setBody(parseEnrollStatusResponse(decrypted));
                    break;

                case "error":
                    result.setBody(parseErrorResponse(decrypted));
                    break;

                case "recoverpin":
                    String statusRecoverPin = new JSONObject(decrypted).getString("status");
                    RecoverPinResult recoverPinBody = new RecoverPinResult(statusRecoverPin);
                    result.setBody(recoverPinBody);
                    break;

                case "getuserdetails":
                    result.setBody(parseUserDetailsResponse(decrypted));
                    break;

                case "multisignature":
                    result.setBody(parseMultiDtbdResponse(decrypted));
                    break;

                case "multisrp6init":
                    result.setBody(parseMultiServerBResponse(decrypted));
                    break;

                case "multisignaturecallback":
                    result.setBody(parseMultiSignatureResponse(decrypted));
                    break;

                // An unknown type throws inside the try, so it is reported as an INTERNAL_ERROR
                // fault like other failures that are not JSON errors.
                default:
                    throw new IllegalArgumentException("Unknown message type " + type);
            }
        } catch (JSONException e) {
            // JSONException is caught first, so missing keys and malformed payloads report
            // INVALID_REQ. Any other exception, including NumberFormatException and
            // ClassCastException from the parsers, reports INTERNAL_ERROR. Both paths rethrow the
            // original exception, and they send a fault only when MitenoClient has been
            // initialized.
            if (MitenoClient.isInitialized()) {
                MitenoClient.sendFault(ErrorCode.INVALID_REQ, result.getTransId(), null);
            }
            throw e;
        } catch (Exception e) {
            if (MitenoClient.isInitialized()) {
                MitenoClient.sendFault(ErrorCode.INTERNAL_ERROR, result.getTransId(), null);
            }
            throw e;
        }

        // Reached only after a case ended without throwing; the body is set for every type except
        // getdata.
        return result;
    }

    /**
     * Builds an enrollsrp6 request with verifiers paired by index with key definitions, the app's
     * public keys by name, the key definitions as text and the transaction id. It never calls
     * addDeviceInfo, so no device fields are sent.
     */
    public MitenoMessage createEnrollSrp6Request(Map<String, PublicKey> publicKeyMap,
                                                 List<KeyDefinition> keyDefList,
                                                 List<String> listOfVerifiers,
                                                 String transId, MessageTarget target)

        throws IOException,
               InvalidAlgorithmParameterException,
               InvalidKeyException,
               KeyStoreException,
               NoSuchAlgorithmException,
               UnrecoverableKeyException,
               CertificateException,
               BadPaddingException,
               IllegalBlockSizeException,
               NoSuchPaddingException, JSONException {

        JSONObject json = new JSONObject();

        JSONArray verifierArray = new JSONArray();
        // The loop is bounded by listOfVerifiers, so keyDefList needs at least as many entries or
        // get throws IndexOutOfBoundsException. For example, verifiers v0 and v1 with definitions
        // k0 and k1 produce one object with k0's index and v0, then one with k1's index and v1.
        for (int i = 0; i < listOfVerifiers.size(); i++) {
            JSONObject obj = new JSONObject();
            obj.put("keyid", keyDefList.get(i).getKeyIndex());
            obj.put("verifier", listOfVerifiers.get(i)); // Must be in same order as keydef
            verifierArray.put(obj);
        }
        json.put("verifier", verifierArray);

        JSONArray keyArray = new JSONArray();

        Iterator<String> iter = publicKeyMap.keySet().iterator();
        while (iter.hasNext()) {
            String keyName = iter.next();
            PublicKey publicKey = publicKeyMap.get(keyName);

            // Names mapped to null are skipped, so the publickeys array can be shorter than the
            // map.
            if (publicKey == null) {
                continue;
            }

            JSONObject obj = new JSONObject();
            // Each key is sent as Base64 of getEncoded with NO_WRAP, so the value contains no line
            // breaks.
            String keyValue = Base64.encodeToString(publicKey.getEncoded(), Base64.NO_WRAP);
            obj.put("name", keyName);
            obj.put("key", keyValue);
            keyArray.put(obj);
        }

        JSONArray keyDefArray = new JSONArray();
        Iterator<KeyDefinition> keyDefIter = keyDefList.iterator();
        while(keyDefIter.hasNext()) {
            KeyDefinition keyDef = keyDefIter.next();
            // Each definition is sent as its toString text, so the wire format of keydef depends
            // entirely on KeyDefinition.toString.
            keyDefArray.put(keyDef.toString());
        }

        json.put("publickeys", keyArray);
        json.put("keydef", keyDefArray);
        json.put("transid", transId);

        String message = json.toString();

        StringPair res = this.envelopeCrypto.encode(message);

        String mac = this.macAuthenticator.computeMac(res.getFirst(), res.getSecond(), target.getValue(), "enrollsrp6");

        return new MitenoMessage(res.getFirst(), res.getSecond(), target, mac, "enrollsrp6");
    }

    /**
     * Builds a recoverpin request: one object with keyid and verifier per map entry, under pins,
     * in the map's iteration order; an empty map sends an empty array.
     */
    public MitenoMessage createRecoverPinRequest(Map<String, String> verifiers, MessageTarget target)
        throws IOException,
               InvalidAlgorithmParameterException,
               InvalidKeyException,
               KeyStoreException,
               NoSuchAlgorithmException,
               UnrecoverableKeyException,
               CertificateException,
               BadPaddingException,
               IllegalBlockSizeException,
               NoSuchPaddingException, JSONException {

        JSONObject json = new JSONObject();
        JSONArray verifiersJsonArray = new JSONArray();

        for (String keyId : verifiers.keySet()) {
            JSONObject obj = new JSONObject();
            obj.put("keyid", keyId);
            obj.put("verifier", verifiers.get(keyId));
            verifiersJsonArray.put(obj);
        }

        json.put("pins", verifiersJsonArray);

        addDeviceInfo(json);

        String message = json.toString();

        StringPair res = this.envelopeCrypto.encode(message);

        String mac = this.macAuthenticator.computeMac(res.getFirst(), res.getSecond(),
                target.getValue(), "recoverpin");

        return new MitenoMessageBuilder()
            .setContent(res.getFirst())
            .setIv(res.getSecond())
            .setTarget(target)
            .setMac(mac)
            .setType("recoverpin")
            .build();
    }

    /**
     * Builds a getdata request whose payload is only the device fields; decodeMessage sets no body
     * on a getdata reply.
     */
    public MitenoMessage createGetDataRequest(MessageTarget target)
        throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException,
        NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException, BadPaddingException,
        IllegalBlockSizeException, NoSuchPaddingException, JSONException {

        JSONObject json = new JSONObject();

        addDeviceInfo(json);

        String message = json.toString();

        StringPair res = this.envelopeCrypto.encode(message);

        String mac = this.macAuthenticator.computeMac(res.getFirst(), res.getSecond(),
                target.getValue(), "getdata");
        return new MitenoMessageBuilder()
            .setContent(res.getFirst())
            .setIv(res.getSecond())
            .setTarget(target)
            .setMac(mac)
            .setType("getdata")
            .build();
    }

    /**
     * Reports an error code to the server. Like any request, the payload goes through
     * envelopeCrypto and the MAC, while decodeMessage treats incoming error payloads as plain
     * Base64. The returned EncryptedMessage also carries the code outside the payload, with null
     * as its sixth argument.
     */
    public EncryptedMessage createErrorRequest(ErrorCode errorEvent, MessageTarget target)
        throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException,
        NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException, BadPaddingException,
        IllegalBlockSizeException, NoSuchPaddingException, JSONException {

        JSONObject json = new JSONObject();

        json.put("errorcode", errorEvent.getCode());

        addDeviceInfo(json);

        String message = json.toString();

        StringPair res = this.envelopeCrypto.encode(message);

        String mac = this.macAuthenticator.computeMac(res.getFirst(), res.getSecond(), target.getValue(),
            "error");
        return new EncryptedMessage(res.getFirst(), res.getSecond(), target, mac, errorEvent.getCode(), null, "error");
    }

    /**
     * Create a third party signature request
     */
    public MitenoMessage create3pSignRequest(String transId, String data, String apiKey, String appName, String version, String signatureProfile, MessageTarget target)
            throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException,
                   NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException, BadPaddingException,
                   IllegalBlockSizeException, NoSuchPaddingException, JSONException {

        // Field names differ from the parameter names: data is sent as dtbd, transId as apid and
        // version as sdkversion, and the message type is 3pasign.
        JSONObject json = new JSONObject();

        json.put("dtbd", data);
        json.put("apid", transId);
        json.put("apikey", apiKey);
        json.put("appname", appName);
        json.put("sdkversion", version);
        json.put("signatureprofile", signatureProfile);

        addDeviceInfo(json);

        String message = json.toString();

        StringPair res = this.envelopeCrypto.encode(message);

        String mac = this.macAuthenticator.computeMac(res.getFirst(), res.getSecond(), target.getValue(), "3pasign");
        return new MitenoMessageBuilder()
                .setContent(res.getFirst())
                .setIv(res.getSecond())
                .setTarget(target)
                .setMac(mac)
                .setType("3pasign")
                .build();
    }

    /**
     * Builds a signaturecallback request with a key part and an iv inside the encoded payload;
     * this iv field is separate from the envelope IV returned by encode.
     */
    public MitenoMessage createSignatureCallbackRequest(String remoteKeyPart, String iv, MessageTarget target)
        throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException,
        NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException, BadPaddingException,
        IllegalBlockSizeException, NoSuchPaddingException, JSONException {

        JSONObject json = new JSONObject();

        json.put("keypart", remoteKeyPart);
        json.put("iv", iv);

        addDeviceInfo(json);

        String message = json.toString();

        StringPair res = this.envelopeCrypto.encode(message);

        String mac = this.macAuthenticator.computeMac(res.getFirst(), res.getSecond(), target.getValue(), "signaturecallback");

        return new MitenoMessage(res.getFirst(), res.getSecond(), target, mac, "signaturecallback");

    }


    /**
     * Sends the SRP-6 client proof m1 under srp6verify; the srp6verify case of decodeMessage reads
     * the m2 of the reply into an M2Body.
     */
    public MitenoMessage createSrp6VerifyRequest(String m1, MessageTarget target)
        throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException,
        NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException, BadPaddingException,
        IllegalBlockSizeException, NoSuchPaddingException, JSONException {

        JSONObject json = new JSONObject();

        json.put("m1", m1);

        addDeviceInfo(json);

        String message = json.toString();

        StringPair res = this.envelopeCrypto.encode(message);

        String mac = this.macAuthenticator.computeMac(res.getFirst(), res.getSecond(), target.getValue(),
                "srp6verify");

        return new MitenoMessage(res.getFirst(), res.getSecond(), target, mac, "srp6verify");
    }

    /**
     * Builds a getuserdetails request carrying only the device fields; the reply is parsed by
     * parseUserDetailsResponse.
     */
    public MitenoMessage createGetUserDetailsRequest(MessageTarget target)
        throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException,
        NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException, BadPaddingException,
        IllegalBlockSizeException, NoSuchPaddingException, JSONException {

        JSONObject json = new JSONObject();

        addDeviceInfo(json);

        String message = json.toString();

        StringPair res = this.envelopeCrypto.encode(message);

        String mac = this.macAuthenticator.computeMac(res.getFirst(), res.getSecond(), target.getValue(),
                "getuserdetails");

        return new MitenoMessageBuilder()
                .setContent(res.getFirst())
                .setIv(res.getSecond())
                .setTarget(target)
                .setMac(mac)
                .setType("getuserdetails")
                .build();
    }

    /**
     * Builds an srp6init request for a single key id and client value; the srp6init case of
     * decodeMessage reads the serverb of the reply into a ServerBBody.
     */
    public MitenoMessage createSrp6InitRequest(String clientA, String keyId, MessageTarget target)
        throws IOException,
               InvalidAlgorithmParameterException,
               InvalidKeyException,
               KeyStoreException,
               NoSuchAlgorithmException,
               UnrecoverableKeyException,
               CertificateException,
               BadPaddingException,
               IllegalBlockSizeException,
               NoSuchPaddingException, JSONException {

        JSONObject json = new JSONObject();

        json.put("keyid", keyId);
        json.put("clienta", clientA);

        addDeviceInfo(json);

        String message = json.toString();

        StringPair res = this.envelopeCrypto.encode(message);

        String mac = this.macAuthenticator.computeMac(res.getFirst(), res.getSecond(), target.getValue(), "srp6init");

        return new MitenoMessage(res.getFirst(), res.getSecond(), target, mac, "srp6init");
    }

    /**
     * Sends m1 as createSrp6VerifyRequest does, but under verifypuk, whose reply
     * parseServerPartsResponse reads as m2 plus a map of server parts.
     */
    public MitenoMessage createVerifyPukRequest(String m1, MessageTarget target)
        throws IOException,
               InvalidAlgorithmParameterException,
               InvalidKeyException,
               KeyStoreException,
               NoSuchAlgorithmException,
               UnrecoverableKeyException,
               CertificateException,
               BadPaddingException,
               IllegalBlockSizeException,
               NoSuchPaddingException, JSONException {

        JSONObject json = new JSONObject();

        json.put("m1", m1);

        addDeviceInfo(json);

        String message = json.toString();

        StringPair res = this.envelopeCrypto.encode(message);

        String mac = this.macAuthenticator.computeMac(res.getFirst(), res.getSecond(), target.getValue(),
                "verifypuk");

        return new MitenoMessage(res.getFirst(), res.getSecond(), target, mac, "verifypuk");
    }

    /**
     * Sends a ping whose random field holds StringUtil.randomString(32), plus the device fields;
     * the random field of a ping reply is read into a PingBody.
     */
    public MitenoMessage createPingRequest(MessageTarget target)
        throws IOException,
               InvalidAlgorithmParameterException,
               InvalidKeyException,
               KeyStoreException,
               NoSuchAlgorithmException,
               UnrecoverableKeyException,
               CertificateException,
               BadPaddingException,
               IllegalBlockSizeException,
               NoSuchPaddingException, JSONException {

        JSONObject json = new JSONObject();

        json.put("random", StringUtil.randomString(32));

        addDeviceInfo(json);

        String message = json.toString();
        StringPair res = this.envelopeCrypto.encode(message);

        String mac = this.macAuthenticator.computeMac(res.getFirst(), res.getSecond(), target.getValue(), "ping");
        return new MitenoMessage(res.getFirst(), res.getSecond(), target, mac, "ping");
    }
}
