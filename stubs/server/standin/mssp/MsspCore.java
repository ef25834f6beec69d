// Stand-in for the MSSP server (test code): its state (in memory) and its answers to the app's messages and to
// the admin calls, as shared/protocol.md ("Envelope", "Channel", "The MSSP stand-in") describes them.
package standin.mssp;

import java.io.PrintStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static standin.mssp.Json.arr;
import static standin.mssp.Json.obj;
import static standin.mssp.Json.objWithNulls;
import static standin.mssp.Json.str;

final class MsspCore {

    /** Wrong proofs in a row after which a key (or the PUK) is blocked, and wrong SMS codes before 112. */
    static final int MAX_WRONG = 3;
    /** How long a validated PIN or PUK transaction may be used (changepin, generatepuk, recoverpin). */
    static final long VALIDATION_MILLIS = 10 * 60_000L;
    /** Default life of a queued signature request. */
    static final long SIGNATURE_TIMEOUT_SECONDS = 300;

    /** An error answer to the app: type "error" with errorcode (and errorsubcode) from ErrorCode. */
    static final class Fault extends Exception {
        private static final long serialVersionUID = 1L;
        final String code;
        final String sub;

        Fault(String code, String why) {
            this(code, null, why);
        }

        Fault(String code, String sub, String why) {
            super(why);
            this.code = code;
            this.sub = sub;
        }
    }

    /** An admin call that cannot be done: HTTP status and a message. */
    static final class AdminFault extends Exception {
        private static final long serialVersionUID = 1L;
        final int status;

        AdminFault(int status, String why) {
            super(why);
            this.status = status;
        }
    }

    static final class KeySpec {
        final String keyId;
        final String keyDef;
        final String name;
        final char keyType;
        final Integer size;

        KeySpec(String keyId, String keyDef, String name, char keyType, Integer size) {
            this.keyId = keyId;
            this.keyDef = keyDef;
            this.name = name;
            this.keyType = keyType;
            this.size = size;
        }
    }

    static final class Activation {
        String transId;
        String msisdn;
        String qrToken;
        String enrollToken;
        String retryToken;
        String otp;
        String samKeyRef;
        List<KeySpec> keys;
        long expiresAt;
        boolean verified;
        boolean otpBlocked;
        int otpFailures;
        Account account;
    }

    static final class Key {
        KeySpec spec;
        String verifier;
        int failures;
        boolean blocked;
        int generation;
        byte[] keyPart;
        KeyPair pair;
        X509Certificate cert;
        String sigAlg;
    }

    static final class Puk {
        String verifier;
        Map<String, String> serverParts;
        int failures;
        boolean blocked;
        int generation;
    }

    static final class Account {
        String uuid;
        String msisdn;
        String activationTransId;
        String fcmToken;
        String preferredSigningMethod = "sim";
        String language = "en";
        byte[] aesKey;
        byte[] macKey;
        List<KeySpec> specs;
        final Map<String, Key> keys = new LinkedHashMap<>();
        boolean keysEnrolled;
        Puk puk;
        String pendingMsisdn;
        String pendingOtp;
        int pendingFailures;
    }

    enum Kind { PIN, PUK, SIGN, PING, MESSAGE }

    static final class Txn {
        String id;
        Kind kind;
        Account acct;
        String keyId;
        String state = "pending";
        String code;
        long expiresAt;
        int generation;
        boolean attempted;
        byte[] challenge;
        String serverB;
        List<byte[]> challenges;
        boolean batch;
        List<String> dtbds;
        String dtbs;
        String mimetype;
        String origin;
        List<String> signatures;
        String signatureAlg;
        String signatureTime;

        void end(String newState, String newCode) {
            state = newState;
            code = newCode;
            challenge = null;
            challenges = null;
            serverB = null;
        }
    }

    /** The parts of a request envelope (MitenoMessage.toJson). */
    private static final class Req {
        final String type;
        final String transid;
        final String uuid;
        final String payload;
        final String iv;
        final String mac;

        Req(Map<String, Object> env) {
            type = str(env, "type");
            transid = str(env, "transid");
            uuid = str(env, "uuid");
            payload = str(env, "payload");
            iv = str(env, "iv");
            mac = str(env, "mac");
        }

        String target() {
            return transid != null ? transid : uuid;
        }
    }

    /** A request opened over the channel: its account, its transaction (transid targets) and its body. */
    private static final class Ctx {
        Account acct;
        Txn txn;
        Map<String, Object> body;
    }

    private final String msspUrl;
    private final String samKeyRef;
    private final BigInteger samScalar;
    private final PrintStream out;

    private final Map<String, Activation> activations = new LinkedHashMap<>();
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, Txn> txns = new LinkedHashMap<>();
    private final List<Map<String, Object>> outbox = new ArrayList<>();

    MsspCore(String msspUrl, String samKeyRef, String samPrivateKeyPkcs8, PrintStream out) {
        this.msspUrl = msspUrl;
        this.samKeyRef = samKeyRef;
        this.samScalar = MsspCrypto.samScalar(samPrivateKeyPkcs8);
        this.out = out;
    }

    // =====================================================================================================
    // Messages from the app

    /** Answers one posted message; "" means an answer without a body (getdata with nothing waiting). */
    synchronized String message(String body) {
        Map<String, Object> env;
        try {
            env = Json.parseObject(body);
        } catch (RuntimeException e) {
            log("<- unreadable message: " + e.getMessage() + " -> error 101");
            return errorAnswer("101", null, null);
        }
        Req r = new Req(env);
        try {
            if (r.type == null || r.payload == null) {
                throw new Fault("101", "no type or payload");
            }
            String answer = dispatch(r);
            log("<- " + r.type + " " + r.target() + " -> " + (answer.isEmpty() ? "(empty)" : "ok"));
            return answer;
        } catch (Fault f) {
            log("<- " + r.type + " " + r.target() + " -> error " + f.code + " (" + f.getMessage() + ")");
            return errorAnswer(f.code, f.sub, r.target());
        } catch (IllegalArgumentException | GeneralSecurityException e) {
            log("<- " + r.type + " " + r.target() + " -> error 101 (" + e + ")");
            return errorAnswer("101", null, r.target());
        } catch (RuntimeException e) {
            log("<- " + r.type + " " + r.target() + " -> error 900 (" + e + ")");
            e.printStackTrace(out);
            return errorAnswer("900", null, r.target());
        }
    }

    private String dispatch(Req r) throws Fault, GeneralSecurityException {
        switch (r.type) {
            case "verifyqr": return verifyQr(r);
            case "retryotp": return retryOtp(r);
            case "enrolldata": return enrollData(r);
            case "enrollsrp6": return enrollSrp6(r);
            case "srp6init": return srp6Init(r);
            case "srp6verify": return srp6Verify(r);
            case "verifypuk": return verifyPuk(r);
            case "generatepuk": return generatePuk(r);
            case "changepin": return changePin(r);
            case "recoverpin": return recoverPin(r);
            case "getdata": return getData(r);
            case "signaturecallback": return signatureCallback(r);
            case "multisrp6init": return multiSrp6Init(r);
            case "multisignaturecallback": return multiSignatureCallback(r);
            case "error": return fault(r);
            case "getuserdetails": return getUserDetails(r);
            case "changepreferences": return changePreferences(r);
            case "changemsisdn": return changeMsisdn(r);
            case "confirmmsisdn": return confirmMsisdn(r);
            case "reset": return reset(r);
            case "appsign": return appSign(r, false);
            case "3pasign": return appSign(r, true);
            case "ping": return ping(r);
            default: throw new Fault("101", "unknown message type");
        }
    }

    // ---- activation (in the clear until enrolldata's answer)

    private String verifyQr(Req r) throws Fault {
        Activation a = activation(r);
        Map<String, Object> body = clearBody(r);
        if (!a.qrToken.equals(str(body, "token"))) {
            throw new Fault("110", "wrong QR token");
        }
        if (a.otpBlocked) {
            throw new Fault("112", "SMS codes blocked for this activation");
        }
        List<Object> offered = arr(body, "samkeys");
        a.samKeyRef = offered != null && offered.contains(samKeyRef) ? samKeyRef : null;
        a.verified = true;
        a.retryToken = MsspCrypto.token(24);
        sendOtp(a);
        List<Object> names = new ArrayList<>();
        for (KeySpec k : a.keys) {
            names.add(obj("name", k.name, "keyid", k.keyId));
        }
        return clearAnswer(a.transId, "verifyqr", obj("status", "success", "retrytoken", a.retryToken,
                "usesamkey", a.samKeyRef, "keynames", names));
    }

    private String retryOtp(Req r) throws Fault {
        Activation a = activation(r);
        Map<String, Object> body = clearBody(r);
        if (!a.verified || a.retryToken == null || !a.retryToken.equals(str(body, "retrytoken"))) {
            throw new Fault("101", "wrong retry token");
        }
        if (a.otpBlocked) {
            throw new Fault("112", "SMS codes blocked for this activation");
        }
        sendOtp(a);
        return clearAnswer(a.transId, "retryotp", obj("status", "success"));
    }

    private String enrollData(Req r) throws Fault {
        Activation a = activation(r);
        if (!a.verified) {
            throw new Fault("101", "enrolldata before verifyqr");
        }
        if (a.otpBlocked) {
            throw new Fault("112", "SMS codes blocked for this activation");
        }
        Map<String, Object> body = clearBody(r);
        String appId = str(body, "appid");
        String tokenData = str(body, "tokendata");
        if (appId == null || appId.isEmpty() || tokenData == null) {
            throw new Fault("101", "no appid or tokendata");
        }
        Map<String, Object> tokens;
        try {
            byte[] plain;
            String appPublicKey = str(body, "publickey");
            if (appPublicKey != null) {
                plain = MsspCrypto.decryptTokenData(samScalar, appPublicKey, str(body, "iv"), tokenData);
            } else if (a.samKeyRef == null) {
                plain = MsspCrypto.unb64(tokenData); // no SAM key was agreed: the app sends them Base64 only
            } else {
                throw new Fault("101", "tokendata not encrypted for SAM key " + a.samKeyRef);
            }
            tokens = Json.parseObject(new String(plain, StandardCharsets.UTF_8));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new Fault("101", "tokendata cannot be decrypted: " + e);
        }
        if (!a.enrollToken.equals(str(tokens, "qrtoken"))) {
            throw new Fault("110", "wrong enroll token");
        }
        if (a.otp == null || !MsspCrypto.sameText(a.otp, str(tokens, "smstoken"))) {
            a.otpFailures++;
            if (a.otpFailures >= MAX_WRONG) {
                a.otpBlocked = true;
                a.otp = null;
                throw new Fault("112", "third wrong SMS code");
            }
            throw new Fault("111", "wrong SMS code");
        }
        byte[] secret = MsspCrypto.unb64(str(tokens, "secret"));
        if (secret.length != 48 && secret.length != 64) {
            throw new Fault("101", "secret of " + secret.length + " bytes");
        }
        boolean aes256 = "true".equals(str(body, "useaes256"));
        if (aes256 != (secret.length == 64)) {
            throw new Fault("101", "useaes256 does not fit the secret");
        }
        if (accounts.containsKey(appId)) {
            throw new Fault("101", "appid already enrolled");
        }
        Account acct = new Account();
        acct.uuid = appId;
        acct.msisdn = a.msisdn;
        acct.activationTransId = a.transId;
        acct.fcmToken = str(body, "fcmtoken");
        acct.aesKey = java.util.Arrays.copyOfRange(secret, 0, secret.length - 32);
        acct.macKey = java.util.Arrays.copyOfRange(secret, secret.length - 32, secret.length);
        acct.specs = a.keys;
        accounts.put(acct.uuid, acct);
        a.account = acct;
        a.otp = null;
        log("account " + acct.uuid + " enrolled for " + acct.msisdn + " (AES-" + acct.aesKey.length * 8 + ")");
        return channelAnswer(acct, a.transId, "enrolldata", obj("status", "success", "msisdn", acct.msisdn));
    }

    private String enrollSrp6(Req r) throws Fault, GeneralSecurityException {
        Ctx c = openAccount(r);
        Account acct = c.acct;
        if (acct.keysEnrolled) {
            throw new Fault("407", "keys already enrolled");
        }
        if (!acct.activationTransId.equals(str(c.body, "transid"))) {
            throw new Fault("101", "transid is not this account's activation");
        }
        Set<String> sent = new HashSet<>();
        List<Object> keyDefs = arr(c.body, "keydef");
        if (keyDefs != null) {
            for (Object d : keyDefs) {
                sent.add(String.valueOf(d));
            }
        }
        Set<String> expected = new HashSet<>();
        for (KeySpec k : acct.specs) {
            expected.add(k.keyDef);
        }
        if (!sent.equals(expected)) {
            throw new Fault("101", "keydef " + sent + " is not the activation's " + expected);
        }
        Map<String, String> verifiers = new LinkedHashMap<>();
        List<Object> vs = arr(c.body, "verifier");
        if (vs != null) {
            for (Object o : vs) {
                Map<String, Object> v = Json.asObj(o);
                if (v != null) {
                    verifiers.put(str(v, "keyid"), str(v, "verifier"));
                }
            }
        }
        for (KeySpec k : acct.specs) {
            String v = verifiers.get(k.keyId);
            if (v == null || v.isEmpty()) {
                throw new Fault("101", "no verifier for key " + k.keyId);
            }
        }
        List<Object> parts = new ArrayList<>();
        Instant now = Instant.now();
        for (KeySpec spec : acct.specs) {
            Key k = new Key();
            k.spec = spec;
            k.verifier = verifiers.get(spec.keyId);
            k.keyPart = MsspCrypto.newKeyPart();
            k.pair = MsspCrypto.newKeyPair(spec.keyType, spec.size);
            k.sigAlg = MsspCrypto.signatureAlgorithm(k.pair);
            k.cert = MsspCrypto.selfSigned(k.pair, subjectFor(acct, spec),
                    Date.from(now.minus(1, ChronoUnit.DAYS)), Date.from(now.plus(730, ChronoUnit.DAYS)));
            acct.keys.put(spec.keyId, k);
            parts.add(obj("keyid", spec.keyId, "keypart", MsspCrypto.b64(k.keyPart)));
        }
        acct.keysEnrolled = true;
        log("account " + acct.uuid + ": keys " + acct.keys.keySet() + " enrolled");
        return channelAnswer(acct, acct.uuid, "enrollsrp6", obj("status", "success", "keyparts", parts));
    }

    // ---- PIN and PUK

    private String srp6Init(Req r) throws Fault, GeneralSecurityException {
        Ctx c = open(r);
        String keyId = str(c.body, "keyid");
        if (r.transid == null) {
            // uuid target: validating a key's PIN, or (keyid "puk") the PUK
            Account acct = c.acct;
            if (!acct.keysEnrolled) {
                throw new Fault("101", "no keys enrolled");
            }
            Txn t = newTxn(acct, null);
            if ("puk".equals(keyId)) {
                if (acct.puk == null) {
                    throw new Fault("101", "no PUK generated");
                }
                if (acct.puk.blocked) {
                    throw new Fault("402", "PUK blocked");
                }
                t.kind = Kind.PUK;
                t.generation = acct.puk.generation;
            } else {
                Key k = acct.keys.get(keyId);
                if (k == null) {
                    throw new Fault("101", "unknown key " + keyId);
                }
                if (k.blocked) {
                    throw new Fault("402", "key " + keyId + " blocked");
                }
                t.kind = Kind.PIN;
                t.keyId = keyId;
                t.generation = k.generation;
            }
            t.expiresAt = System.currentTimeMillis() + VALIDATION_MILLIS;
            t.challenge = MsspCrypto.random(32);
            t.serverB = MsspCrypto.b64(t.challenge);
            txns.put(t.id, t);
            return channelAnswer(acct, t.id, "srp6init", obj("serverb", t.serverB));
        }
        // transid target: a signature request
        Txn t = signatureTxn(c, false);
        if (!t.keyId.equals(keyId)) {
            throw new Fault("101", "keyid " + keyId + " is not the request's " + t.keyId);
        }
        Key k = t.acct.keys.get(t.keyId);
        if (k.blocked) {
            throw new Fault("402", "key " + t.keyId + " blocked");
        }
        t.challenge = MsspCrypto.random(32);
        t.serverB = MsspCrypto.b64(t.challenge);
        return channelAnswer(t.acct, t.id, "srp6init", obj("serverb", t.serverB));
    }

    private String srp6Verify(Req r) throws Fault {
        Ctx c = open(r);
        Txn t = c.txn;
        if (t == null || t.kind != Kind.PIN) {
            throw new Fault("101", "not a PIN validation");
        }
        proofAttempt(t);
        Key k = t.acct.keys.get(t.keyId);
        if (k.blocked) {
            t.end("failed", "402");
            throw new Fault("402", "key " + t.keyId + " blocked");
        }
        if (t.generation != k.generation) {
            t.end("failed", "101");
            throw new Fault("101", "the PIN changed since srp6init");
        }
        String m1 = str(c.body, "m1");
        String serverB = t.serverB;
        if (!MsspCrypto.proofMatches(k.verifier, serverB, m1)) {
            Fault f = wrongProof(k, "key " + t.keyId);
            t.end("failed", f.code);
            throw f;
        }
        k.failures = 0;
        t.end("validated", null);
        t.expiresAt = System.currentTimeMillis() + VALIDATION_MILLIS;
        return channelAnswer(t.acct, t.id, "srp6verify", obj("m2", MsspCrypto.m2(k.verifier, serverB, m1)));
    }

    private String verifyPuk(Req r) throws Fault {
        Ctx c = open(r);
        Txn t = c.txn;
        if (t == null || t.kind != Kind.PUK) {
            throw new Fault("101", "not a PUK validation");
        }
        proofAttempt(t);
        Puk p = t.acct.puk;
        if (p == null || p.generation != t.generation) {
            t.end("failed", "101");
            throw new Fault("101", "the PUK changed since srp6init");
        }
        if (p.blocked) {
            t.end("failed", "402");
            throw new Fault("402", "PUK blocked");
        }
        String m1 = str(c.body, "m1");
        String serverB = t.serverB;
        if (!MsspCrypto.proofMatches(p.verifier, serverB, m1)) {
            p.failures++;
            Fault f;
            if (p.failures >= MAX_WRONG) {
                p.blocked = true;
                f = new Fault("402", "third wrong PUK: blocked");
            } else {
                f = new Fault("411", "wrong PUK (" + p.failures + ")");
            }
            t.end("failed", f.code);
            throw f;
        }
        p.failures = 0;
        t.end("validated", null);
        t.expiresAt = System.currentTimeMillis() + VALIDATION_MILLIS;
        List<Object> parts = new ArrayList<>();
        for (Map.Entry<String, String> e : p.serverParts.entrySet()) {
            parts.add(obj("keyid", e.getKey(), "serverpart", e.getValue()));
        }
        return channelAnswer(t.acct, t.id, "verifypuk",
                obj("m2", MsspCrypto.m2(p.verifier, serverB, m1), "serverparts", parts));
    }

    private String generatePuk(Req r) throws Fault {
        Ctx c = openAccount(r);
        Account acct = c.acct;
        if (!acct.keysEnrolled) {
            throw new Fault("101", "no keys enrolled");
        }
        String verifier = str(c.body, "verifier");
        List<Object> parts = arr(c.body, "serverpart");
        if (verifier == null || verifier.isEmpty() || parts == null || parts.isEmpty()) {
            throw new Fault("101", "no verifier or server parts");
        }
        Map<String, String> shares = new LinkedHashMap<>();
        long now = System.currentTimeMillis();
        for (Object o : parts) {
            Map<String, Object> part = Json.asObj(o);
            String keyId = str(part, "keyid");
            String share = str(part, "serverpart");
            String validation = str(part, "verifytransid");
            Key k = keyId == null ? null : acct.keys.get(keyId);
            if (k == null || share == null || share.isEmpty()) {
                throw new Fault("101", "bad server part for key " + keyId);
            }
            MsspCrypto.unb64(share); // must be Base64
            Txn v = validation == null ? null : txns.get(validation);
            if (v == null || v.kind != Kind.PIN || v.acct != acct || !keyId.equals(v.keyId)
                    || !"validated".equals(v.state) || v.generation != k.generation || now > v.expiresAt) {
                throw new Fault("101", "verifytransid " + validation + " is no validated PIN of key " + keyId);
            }
            shares.put(keyId, share);
        }
        Puk p = new Puk();
        p.verifier = verifier;
        p.serverParts = shares;
        p.generation = acct.puk == null ? 0 : acct.puk.generation + 1;
        acct.puk = p;
        log("account " + acct.uuid + ": PUK generated (shares for " + shares.keySet() + ")");
        return channelAnswer(acct, acct.uuid, "generatepuk", obj("status", "success"));
    }

    private String changePin(Req r) throws Fault {
        Ctx c = open(r);
        Txn t = validatedTxn(c, Kind.PIN);
        String keyId = str(c.body, "keyid");
        String verifier = str(c.body, "verifier");
        if (!t.keyId.equals(keyId) || verifier == null || verifier.isEmpty()) {
            throw new Fault("101", "keyid " + keyId + " is not the validated key " + t.keyId);
        }
        Key k = t.acct.keys.get(keyId);
        if (k.blocked || t.generation != k.generation) {
            throw new Fault("101", "the validation no longer holds");
        }
        k.verifier = verifier;
        k.generation++;
        k.failures = 0;
        log("account " + t.acct.uuid + ": PIN of key " + keyId + " changed");
        return channelAnswer(t.acct, t.id, "changepin", obj("status", "success"));
    }

    private String recoverPin(Req r) throws Fault {
        Ctx c = open(r);
        Txn t = validatedTxn(c, Kind.PUK);
        Puk p = t.acct.puk;
        if (p == null || p.generation != t.generation || p.blocked) {
            throw new Fault("101", "the PUK validation no longer holds");
        }
        List<Object> pins = arr(c.body, "pins");
        if (pins == null || pins.isEmpty()) {
            throw new Fault("101", "no pins");
        }
        Map<String, String> verifiers = new LinkedHashMap<>();
        for (Object o : pins) {
            Map<String, Object> pin = Json.asObj(o);
            String keyId = str(pin, "keyid");
            String verifier = str(pin, "verifier");
            if (keyId == null || !t.acct.keys.containsKey(keyId) || verifier == null || verifier.isEmpty()) {
                throw new Fault("101", "bad pin entry for key " + keyId);
            }
            verifiers.put(keyId, verifier);
        }
        for (Map.Entry<String, String> e : verifiers.entrySet()) {
            Key k = t.acct.keys.get(e.getKey());
            k.verifier = e.getValue();
            k.blocked = false;
            k.failures = 0;
            k.generation++;
        }
        p.failures = 0;
        log("account " + t.acct.uuid + ": PINs of keys " + verifiers.keySet() + " recovered");
        return channelAnswer(t.acct, t.id, "recoverpin", obj("status", "success"));
    }

    // ---- signing

    private String getData(Req r) throws Fault {
        Ctx c = openAccount(r);
        expireRequests();
        for (Txn t : txns.values()) {
            if (t.kind == Kind.SIGN && t.acct == c.acct && "pending".equals(t.state)) {
                return Json.write(requestEnvelope(t));
            }
        }
        return "";
    }

    private String signatureCallback(Req r) throws Fault, GeneralSecurityException {
        Ctx c = open(r);
        Txn t = signatureTxn(c, false);
        byte[] challenge = t.challenge;
        if (challenge == null) {
            throw new Fault("101", "signaturecallback without srp6init");
        }
        t.challenge = null;
        t.serverB = null;
        Key k = t.acct.keys.get(t.keyId);
        signIfProven(t, k, MsspCrypto.keyPartMatches(k.keyPart, str(c.body, "keypart"), str(c.body, "iv"), challenge));
        return channelAnswer(t.acct, t.id, "signaturecallback", obj("status", "success",
                "signature", t.signatures.get(0), "signaturealg", t.signatureAlg, "signaturetime", t.signatureTime,
                "subject", subjectOf(k), "oauthtoken", MsspCrypto.token(32)));
    }

    private String multiSrp6Init(Req r) throws Fault {
        Ctx c = open(r);
        Txn t = signatureTxn(c, true);
        String keyId = str(c.body, "keyid");
        if (!t.keyId.equals(keyId)) {
            throw new Fault("101", "keyid " + keyId + " is not the request's " + t.keyId);
        }
        List<Object> clientParts = arr(c.body, "multiclienta");
        if (clientParts == null || clientParts.size() != t.dtbds.size()) {
            throw new Fault("101", "multiclienta does not fit the " + t.dtbds.size() + " texts");
        }
        Key k = t.acct.keys.get(t.keyId);
        if (k.blocked) {
            throw new Fault("402", "key " + t.keyId + " blocked");
        }
        t.challenges = new ArrayList<>();
        List<Object> serverBs = new ArrayList<>();
        for (int i = 0; i < t.dtbds.size(); i++) {
            byte[] ch = MsspCrypto.random(32);
            t.challenges.add(ch);
            serverBs.add(MsspCrypto.b64(ch));
        }
        return channelAnswer(t.acct, t.id, "multisrp6init", obj("multiserverb", serverBs));
    }

    private String multiSignatureCallback(Req r) throws Fault, GeneralSecurityException {
        Ctx c = open(r);
        Txn t = signatureTxn(c, true);
        List<byte[]> challenges = t.challenges;
        if (challenges == null) {
            throw new Fault("101", "multisignaturecallback without multisrp6init");
        }
        t.challenges = null;
        List<Object> parts = arr(c.body, "multiremotepart");
        List<Object> ivs = arr(c.body, "multiiv");
        if (parts == null || ivs == null || parts.size() != challenges.size() || ivs.size() != challenges.size()) {
            throw new Fault("101", "multiremotepart / multiiv do not fit the " + challenges.size() + " challenges");
        }
        Key k = t.acct.keys.get(t.keyId);
        boolean all = true;
        for (int i = 0; i < challenges.size(); i++) {
            all &= MsspCrypto.keyPartMatches(k.keyPart, String.valueOf(parts.get(i)), String.valueOf(ivs.get(i)),
                    challenges.get(i));
        }
        signIfProven(t, k, all);
        return channelAnswer(t.acct, t.id, "multisignaturecallback", obj("multisignature", new ArrayList<>(t.signatures),
                "subject", subjectOf(k), "oauthtoken", MsspCrypto.token(32), "signaturealg", t.signatureAlg,
                "signaturetime", t.signatureTime, "status", "success"));
    }

    /** The app's fault (MitenoSign.sendFault, cancelSignature): ends the transaction with the code. */
    private String fault(Req r) throws Fault {
        Ctx c = open(r);
        String code = str(c.body, "errorcode");
        if (code == null) {
            code = "999";
        }
        Txn t = c.txn;
        if (t != null && "pending".equals(t.state)) {
            t.end("401".equals(code) ? "cancelled" : "failed", code);
            log("transaction " + t.id + " ended by the app: " + t.state + " " + code);
        } else {
            log("fault " + code + " from the app for " + r.target());
        }
        // Acknowledged over the channel under its own type: an "error" answer would read as a failure.
        return channelAnswer(c.acct, r.target(), "ack", obj("status", "success"));
    }

    private String appSign(Req r, boolean thirdParty) throws Fault {
        Ctx c = openAccount(r);
        Account acct = c.acct;
        if (!acct.keysEnrolled) {
            throw new Fault("101", "no keys enrolled");
        }
        String dtbd = str(c.body, "dtbd");
        String dtbs = thirdParty ? null : str(c.body, "dtbs");
        if ((dtbd == null || dtbd.isEmpty()) && (dtbs == null || dtbs.isEmpty())) {
            throw new Fault("101", "nothing to sign");
        }
        if (dtbd == null || dtbd.isEmpty()) {
            dtbd = dtbs;
        }
        Key k = thirdParty
                ? pickKey(acct, "authentication", str(c.body, "signatureprofile"))
                : pickKey(acct, "signing", str(c.body, "signatureprofile"), str(c.body, "mssformat"));
        if (k.blocked) {
            throw new Fault("402", "key " + k.spec.keyId + " blocked");
        }
        String mime = str(c.body, "mimetype");
        Txn t = newSignTxn(acct, k, List.of(dtbd), dtbs == null || dtbs.isEmpty() ? null : dtbs,
                mime != null && mime.contains("/") ? mime : "text/plain", SIGNATURE_TIMEOUT_SECONDS, r.type);
        return channelAnswer(acct, t.id, "signature", requestBody(t));
    }

    // ---- account

    private String getUserDetails(Req r) throws Fault {
        Ctx c = openAccount(r);
        Account acct = c.acct;
        List<Object> certs = new ArrayList<>();
        for (Key k : acct.keys.values()) {
            certs.add(obj("certificate", certBase64(k), "keyid", k.spec.keyId, "keyname", k.spec.name,
                    "keydef", k.spec.keyDef, "subject", subjectOf(k), "status", k.blocked ? "blocked" : "active",
                    "validuntil", k.cert.getNotAfter().toInstant().truncatedTo(ChronoUnit.SECONDS).toString(),
                    "signatureprofiles", Json.list(signatureProfile(k))));
        }
        return channelAnswer(acct, acct.uuid, "getuserdetails", obj("msisdn", acct.msisdn, "has_sim", Boolean.FALSE,
                "state", acct.keysEnrolled ? "active" : "enrolling", "language", acct.language,
                "preferredsigningmethod", acct.preferredSigningMethod, "certificates", certs));
    }

    private String changePreferences(Req r) throws Fault {
        Ctx c = openAccount(r);
        boolean any = false;
        for (Map.Entry<String, Object> e : c.body.entrySet()) {
            String name = e.getKey().toLowerCase(Locale.ROOT);
            String value = e.getValue() == null ? null : String.valueOf(e.getValue());
            if (name.equals("firebasetoken") || name.equals("fcmtoken")) {
                c.acct.fcmToken = value;
                any = true;
            } else if (name.equals("preferredsigningmethod")) {
                c.acct.preferredSigningMethod = value;
                any = true;
            } else if (name.equals("language")) {
                c.acct.language = value;
                any = true;
            }
        }
        if (!any) {
            throw new Fault("101", "no known preference");
        }
        log("account " + c.acct.uuid + ": preferences " + c.body.keySet() + " changed");
        return channelAnswer(c.acct, c.acct.uuid, "changepreferences", obj("status", "success"));
    }

    private String changeMsisdn(Req r) throws Fault {
        Ctx c = openAccount(r);
        String msisdn = str(c.body, "msisdn");
        if (msisdn == null || msisdn.isBlank()) {
            throw new Fault("101", "100", "no msisdn");
        }
        c.acct.pendingMsisdn = msisdn;
        c.acct.pendingOtp = MsspCrypto.otp();
        c.acct.pendingFailures = 0;
        sms(msisdn, "MSSP stand-in: your verification code is " + c.acct.pendingOtp);
        return channelAnswer(c.acct, c.acct.uuid, "changemsisdn", obj("status", "success"));
    }

    private String confirmMsisdn(Req r) throws Fault {
        Ctx c = openAccount(r);
        Account acct = c.acct;
        if (acct.pendingMsisdn == null) {
            throw new Fault("101", "no number change waiting");
        }
        if (!MsspCrypto.sameText(acct.pendingOtp, str(c.body, "otp"))) {
            acct.pendingFailures++;
            if (acct.pendingFailures >= MAX_WRONG) {
                acct.pendingMsisdn = null;
                acct.pendingOtp = null;
                throw new Fault("112", "third wrong SMS code");
            }
            throw new Fault("111", "wrong SMS code");
        }
        log("account " + acct.uuid + ": msisdn " + acct.msisdn + " -> " + acct.pendingMsisdn);
        acct.msisdn = acct.pendingMsisdn;
        acct.pendingMsisdn = null;
        acct.pendingOtp = null;
        return channelAnswer(acct, acct.uuid, "confirmmsisdn", obj("status", "success"));
    }

    private String reset(Req r) throws Fault {
        Ctx c = openAccount(r);
        String answer = channelAnswer(c.acct, c.acct.uuid, "reset", obj("status", "success"));
        accounts.remove(c.acct.uuid);
        for (Txn t : txns.values()) {
            if (t.acct == c.acct && "pending".equals(t.state)) {
                t.end("failed", "404");
            }
        }
        log("account " + c.acct.uuid + " removed (reset: " + str(c.body, "reason") + ")");
        return answer;
    }

    private String ping(Req r) throws Fault {
        Ctx c = open(r);
        if (c.txn != null && c.txn.kind == Kind.PING) {
            c.txn.end("answered", null);
        }
        String random = str(c.body, "random");
        return channelAnswer(c.acct, r.target(), "ping", obj("random", random != null ? random : MsspCrypto.token(32)));
    }

    // ---- helpers for messages

    private Activation activation(Req r) throws Fault {
        Activation a = r.transid == null ? null : activations.get(r.transid);
        if (a == null) {
            throw new Fault("110", "unknown activation");
        }
        if (a.account != null) {
            throw new Fault("407", "activation already used");
        }
        if (System.currentTimeMillis() > a.expiresAt) {
            throw new Fault("208", "activation expired");
        }
        return a;
    }

    private static Map<String, Object> clearBody(Req r) {
        return Json.parseObject(new String(MsspCrypto.unb64(r.payload), StandardCharsets.UTF_8));
    }

    /** Finds the request's account (by uuid, or through its transid), checks the MAC and decrypts the body. */
    private Ctx open(Req r) throws Fault {
        Ctx c = new Ctx();
        if (r.transid != null) {
            c.txn = txns.get(r.transid);
            if (c.txn != null) {
                c.acct = c.txn.acct;
            } else if (accounts.containsKey(r.transid)) {
                c.acct = accounts.get(r.transid); // a fault or ping about an account answer (transid = uuid)
            } else if (activations.containsKey(r.transid)) {
                c.acct = activations.get(r.transid).account;
            }
        } else if (r.uuid != null) {
            c.acct = accounts.get(r.uuid);
        }
        if (c.acct == null || !accounts.containsKey(c.acct.uuid)) {
            throw new Fault("404", "unknown account or transaction");
        }
        String expected = MsspCrypto.mac(c.acct.macKey, r.payload, r.iv, r.target(), r.type);
        if (!MsspCrypto.sameText(expected, r.mac)) {
            throw new Fault("101", "wrong MAC");
        }
        try {
            byte[] plain = MsspCrypto.aesCbc(false, c.acct.aesKey, MsspCrypto.unb64(r.iv), MsspCrypto.unb64(r.payload));
            c.body = Json.parseObject(new String(plain, StandardCharsets.UTF_8));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new Fault("101", "payload cannot be decrypted: " + e);
        }
        return c;
    }

    private Ctx openAccount(Req r) throws Fault {
        if (r.uuid == null) {
            throw new Fault("101", r.type + " must be addressed by uuid");
        }
        return open(r);
    }

    private Txn signatureTxn(Ctx c, boolean batch) throws Fault {
        Txn t = c.txn;
        if (t == null || t.kind != Kind.SIGN) {
            throw new Fault(t == null ? "404" : "101", "not a signature request");
        }
        if (t.batch != batch) {
            throw new Fault("101", batch ? "not a batch request" : "a batch request");
        }
        if (!"pending".equals(t.state)) {
            throw new Fault("407", "request already " + t.state);
        }
        if (System.currentTimeMillis() > t.expiresAt) {
            t.end("failed", "208");
            throw new Fault("208", "request expired");
        }
        return t;
    }

    private Txn validatedTxn(Ctx c, Kind kind) throws Fault {
        Txn t = c.txn;
        if (t == null || t.kind != kind || !"validated".equals(t.state)
                || System.currentTimeMillis() > t.expiresAt) {
            throw new Fault("101", "not a validated " + kind + " transaction");
        }
        return t;
    }

    private static void proofAttempt(Txn t) throws Fault {
        if (t.attempted || !"pending".equals(t.state)) {
            throw new Fault("407", "proof already given for this challenge");
        }
        t.attempted = true;
        if (System.currentTimeMillis() > t.expiresAt) {
            t.end("failed", "208");
            throw new Fault("208", "challenge expired");
        }
    }

    /** A wrong PIN proof: 411, or on the third in a row 402 with the key blocked. */
    private static Fault wrongProof(Key k, String what) {
        k.failures++;
        if (k.failures >= MAX_WRONG) {
            k.blocked = true;
            return new Fault("402", "third wrong PIN: " + what + " blocked");
        }
        return new Fault("411", "wrong PIN for " + what + " (" + k.failures + ")");
    }

    /**
     * A blocked key ends the request with 402; a wrong key part counts as a wrong proof (the third
     * in a row ends the request with 402 too); a right one resets the count and signs every text.
     */
    private void signIfProven(Txn t, Key k, boolean proven) throws Fault, GeneralSecurityException {
        if (k.blocked) {
            t.end("failed", "402");
            throw new Fault("402", "key " + t.keyId + " blocked");
        }
        if (!proven) {
            Fault f = wrongProof(k, "key " + t.keyId);
            if ("402".equals(f.code)) {
                t.end("failed", "402");
            }
            throw f;
        }
        k.failures = 0;
        signAll(t, k);
    }

    private void signAll(Txn t, Key k) throws GeneralSecurityException {
        List<String> sigs = new ArrayList<>();
        for (String text : t.dtbds) {
            String data = t.dtbs != null && !t.batch ? t.dtbs : text;
            sigs.add(MsspCrypto.b64(MsspCrypto.sign(k.pair.getPrivate(), k.sigAlg, data.getBytes(StandardCharsets.UTF_8))));
        }
        t.signatures = sigs;
        t.signatureAlg = k.sigAlg;
        t.signatureTime = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString();
        t.end("signed", null);
        log("transaction " + t.id + " signed with key " + k.spec.keyId + " (" + sigs.size() + " text(s))");
    }

    private Key pickKey(Account acct, String preferredName, String... hints) {
        for (String h : hints) {
            if (h == null || h.isEmpty()) {
                continue;
            }
            Key k = findKey(acct, h);
            if (k != null) {
                return k;
            }
        }
        Key k = findKey(acct, preferredName);
        return k != null ? k : acct.keys.values().iterator().next();
    }

    private static Key findKey(Account acct, String idOrName) {
        Key k = acct.keys.get(idOrName.toUpperCase(Locale.ROOT));
        if (k != null) {
            return k;
        }
        for (Key c : acct.keys.values()) {
            if (c.spec.name.equalsIgnoreCase(idOrName)) {
                return c;
            }
        }
        return null;
    }

    private Txn newTxn(Account acct, Kind kind) {
        Txn t = new Txn();
        String id;
        do {
            id = MsspCrypto.token(20);
        } while (txns.containsKey(id) || activations.containsKey(id) || accounts.containsKey(id));
        t.id = id;
        t.kind = kind;
        t.acct = acct;
        return t;
    }

    private Txn newSignTxn(Account acct, Key k, List<String> dtbds, String dtbs, String mimetype, long timeoutSeconds,
                           String origin) {
        Txn t = newTxn(acct, Kind.SIGN);
        t.keyId = k.spec.keyId;
        t.batch = dtbds.size() > 1;
        t.dtbds = new ArrayList<>(dtbds);
        t.dtbs = dtbs;
        t.mimetype = mimetype;
        t.origin = origin;
        t.expiresAt = System.currentTimeMillis() + timeoutSeconds * 1000L;
        txns.put(t.id, t);
        log("signature request " + t.id + " (" + origin + ") queued for " + acct.msisdn + ", key " + t.keyId
                + ", " + dtbds.size() + " text(s)");
        return t;
    }

    /** What getdata and a push carry for a signature request (MessageCodec.parseSignatureRequestData / MultiDtbd). */
    private static Map<String, Object> requestBody(Txn t) {
        // timeout: the deadline in epoch milliseconds, as SignatureRequest.isExpired reads it; sent as text.
        String timeout = Long.toString(t.expiresAt);
        if (t.batch) {
            return obj("multidtbd", new ArrayList<Object>(t.dtbds), "keyid", t.keyId, "timeout", timeout);
        }
        return obj("dtbd", t.dtbds.get(0), "dtbs", t.dtbs, "keyid", t.keyId, "mimetype", t.mimetype, "timeout", timeout);
    }

    private Map<String, Object> requestEnvelope(Txn t) {
        return channelEnvelope(t.acct, t.id, t.batch ? "multisignature" : "signature", requestBody(t));
    }

    private void expireRequests() {
        long now = System.currentTimeMillis();
        for (Txn t : txns.values()) {
            if (t.kind == Kind.SIGN && "pending".equals(t.state) && now > t.expiresAt) {
                t.end("failed", "208");
                log("signature request " + t.id + " expired");
            }
        }
    }

    // ---- answers

    private static String errorAnswer(String code, String sub, String transid) {
        Map<String, Object> body = obj("errorcode", code, "errorsubcode", sub);
        return Json.write(obj("payload", MsspCrypto.b64(Json.write(body).getBytes(StandardCharsets.UTF_8)),
                "transid", transid, "type", "error"));
    }

    private static String clearAnswer(String transid, String type, Map<String, Object> body) {
        return Json.write(obj("payload", MsspCrypto.b64(Json.write(body).getBytes(StandardCharsets.UTF_8)),
                "transid", transid, "type", type));
    }

    private static String channelAnswer(Account acct, String transid, String type, Map<String, Object> body) {
        return Json.write(channelEnvelope(acct, transid, type, body));
    }

    /** Encrypted with the account's AES key and a fresh IV, MACed over payload|iv|transid|type. */
    private static Map<String, Object> channelEnvelope(Account acct, String transid, String type,
                                                       Map<String, Object> body) {
        try {
            byte[] iv = MsspCrypto.random(16);
            String payload = MsspCrypto.b64(MsspCrypto.aesCbc(true, acct.aesKey, iv,
                    Json.write(body).getBytes(StandardCharsets.UTF_8)));
            String ivB64 = MsspCrypto.b64(iv);
            return obj("payload", payload, "iv", ivB64, "transid", transid,
                    "mac", MsspCrypto.mac(acct.macKey, payload, ivB64, transid, type), "type", type);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private void sendOtp(Activation a) {
        a.otp = MsspCrypto.otp();
        sms(a.msisdn, "MSSP stand-in: your verification code is " + a.otp);
    }

    private void sms(String msisdn, String text) {
        outbox.add(obj("msisdn", msisdn, "text", text));
        out.println("SMS to " + msisdn + ": " + text);
        out.flush();
    }

    private void log(String line) {
        out.println("[mssp] " + line);
        out.flush();
    }

    private static String subjectFor(Account acct, KeySpec spec) {
        String number = acct.msisdn.replaceAll("[^0-9]", "");
        String name = spec.name.replaceAll("[^A-Za-z0-9 _-]", "");
        return "CN=Stand-in User " + number + ",OU=" + (name.isEmpty() ? spec.keyId : name) + ",O=MSSP stand-in";
    }

    private static String subjectOf(Key k) {
        return k.cert.getSubjectX500Principal().getName();
    }

    private static String signatureProfile(Key k) {
        return "urn:standin:mssp:profile:" + k.spec.name.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "-");
    }

    private static String certBase64(Key k) {
        try {
            return MsspCrypto.b64(k.cert.getEncoded());
        } catch (CertificateEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    // =====================================================================================================
    // Admin calls (JSON over HTTP, MsspServer routes them here)

    synchronized Object admin(String method, String path, Map<String, String> query, String body) throws AdminFault {
        String route = method + " " + (path.endsWith("/") && path.length() > 1 ? path.substring(0, path.length() - 1) : path);
        switch (route) {
            case "POST /admin/activation": return adminActivation(parseBody(body));
            case "GET /admin/sms": return adminSms(query.get("msisdn"));
            case "GET /admin/transaction": return adminTransaction(query.get("transid"));
            case "POST /admin/signature": return adminSignature(parseBody(body));
            case "POST /admin/push": return adminPush(parseBody(body));
            case "GET /admin/account": return adminAccount(accountFor(query.get("uuid"), query.get("msisdn")));
            default: throw new AdminFault(404, "no admin call " + route);
        }
    }

    private static Map<String, Object> parseBody(String body) throws AdminFault {
        try {
            return body == null || body.isBlank() ? new LinkedHashMap<>() : Json.parseObject(body);
        } catch (IllegalArgumentException e) {
            throw new AdminFault(400, "body is not a JSON object: " + e.getMessage());
        }
    }

    private static final Pattern KEY_DEF = Pattern.compile("[A-Za-z][A-Za-z]([0-9A-Fa-f]{2})([A-Za-z])(\\d*)");

    private Object adminActivation(Map<String, Object> req) throws AdminFault {
        String msisdn = str(req, "msisdn");
        if (msisdn == null || msisdn.isBlank()) {
            throw new AdminFault(400, "msisdn is required");
        }
        List<Object> keys = arr(req, "keys");
        if (keys == null) {
            keys = Json.list(obj("keydef", "BP01R2048", "name", "authentication"),
                    obj("keydef", "BP02R2048", "name", "signing"));
        }
        if (keys.isEmpty()) {
            throw new AdminFault(400, "keys must not be empty");
        }
        List<KeySpec> specs = new ArrayList<>();
        Set<String> ids = new HashSet<>();
        for (Object o : keys) {
            Map<String, Object> k = Json.asObj(o);
            String def = str(k, "keydef");
            Matcher m = def == null ? null : KEY_DEF.matcher(def);
            if (m == null || !m.matches()) {
                throw new AdminFault(400, "bad keydef " + def + " (like BP01R2048: mode, auth, two hex digits, R or E, size)");
            }
            String keyId = m.group(1).toUpperCase(Locale.ROOT);
            if (!ids.add(keyId)) {
                throw new AdminFault(400, "key index " + keyId + " twice");
            }
            char type = m.group(2).equalsIgnoreCase("E") ? 'E' : 'R';
            Integer size = m.group(3).isEmpty() ? null : Integer.valueOf(m.group(3));
            if (type == 'R' && size != null && (size < 1024 || size > 8192)) {
                throw new AdminFault(400, "RSA size " + size + " out of range");
            }
            String name = str(k, "name");
            specs.add(new KeySpec(keyId, def, name == null || name.isEmpty() ? "key" + keyId : name, type, size));
        }
        long minutes = 10;
        String minutesText = str(req, "minutes");
        if (minutesText != null) {
            try {
                minutes = (long) Double.parseDouble(minutesText);
            } catch (NumberFormatException e) {
                throw new AdminFault(400, "minutes must be a number");
            }
        }
        Activation a = new Activation();
        do {
            a.transId = MsspCrypto.token(20);
        } while (activations.containsKey(a.transId) || txns.containsKey(a.transId));
        a.msisdn = msisdn;
        a.qrToken = MsspCrypto.token(16);
        a.enrollToken = MsspCrypto.token(16);
        a.keys = specs;
        long now = System.currentTimeMillis();
        // minutes 0 or less: the activation is expired from the start (for the 208 path)
        a.expiresAt = minutes <= 0 ? now - 1 : now + minutes * 60_000L;
        activations.put(a.transId, a);
        StringBuilder defs = new StringBuilder();
        for (KeySpec s : specs) {
            defs.append(defs.length() == 0 ? "" : ",").append(s.keyDef);
        }
        String code = a.transId + ":" + a.qrToken + ":" + a.enrollToken + ":" + minutes + ":"
                + MsspCrypto.b64(msspUrl.getBytes(StandardCharsets.UTF_8)) + ":" + defs;
        log("activation " + a.transId + " for " + msisdn + " (" + defs + ", " + minutes + " min): " + code);
        return obj("activationcode", code, "transid", a.transId);
    }

    private Object adminSms(String msisdn) {
        List<Object> l = new ArrayList<>();
        for (Map<String, Object> m : outbox) {
            if (msisdn == null || msisdn.equals(m.get("msisdn"))) {
                l.add(new LinkedHashMap<>(m));
            }
        }
        return l;
    }

    private Object adminTransaction(String transid) throws AdminFault {
        if (transid == null) {
            throw new AdminFault(400, "transid is required");
        }
        expireRequests();
        Txn t = txns.get(transid);
        if (t == null) {
            Activation a = activations.get(transid);
            if (a == null) {
                throw new AdminFault(404, "unknown transaction " + transid);
            }
            String state = a.account != null ? "enrolled" : a.otpBlocked ? "failed"
                    : System.currentTimeMillis() > a.expiresAt ? "expired" : a.verified ? "verified" : "pending";
            return objWithNulls("transid", transid, "kind", "activation", "state", state,
                    "code", a.otpBlocked ? "112" : null, "msisdn", a.msisdn,
                    "uuid", a.account == null ? null : a.account.uuid);
        }
        Key k = t.keyId == null ? null : t.acct.keys.get(t.keyId);
        return objWithNulls("transid", t.id, "kind", t.kind.name().toLowerCase(Locale.ROOT), "state", t.state,
                "code", t.code, "msisdn", t.acct.msisdn, "keyid", t.keyId,
                "signature", t.signatures == null ? null : t.signatures.get(0),
                "signatures", t.signatures == null ? null : new ArrayList<Object>(t.signatures),
                "signaturealg", t.signatureAlg, "signaturetime", t.signatureTime,
                "dtbds", t.dtbds == null ? null : new ArrayList<Object>(t.dtbds), "dtbs", t.dtbs,
                "certificate", k == null || t.kind != Kind.SIGN ? null : certBase64(k));
    }

    private Object adminSignature(Map<String, Object> req) throws AdminFault {
        Account acct = accountFor(str(req, "uuid"), str(req, "msisdn"));
        if (!acct.keysEnrolled) {
            throw new AdminFault(409, "the account has no keys yet");
        }
        List<String> texts = new ArrayList<>();
        List<Object> many = arr(req, "dtbds");
        if (many != null) {
            for (Object o : many) {
                texts.add(String.valueOf(o));
            }
            if (texts.isEmpty()) {
                throw new AdminFault(400, "dtbds must not be empty");
            }
        } else {
            String one = str(req, "dtbd");
            if (one == null) {
                throw new AdminFault(400, "dtbd or dtbds is required");
            }
            texts.add(one);
        }
        String keyHint = str(req, "keyid");
        Key k = keyHint == null ? acct.keys.values().iterator().next() : findKey(acct, keyHint);
        if (k == null) {
            throw new AdminFault(400, "no key " + keyHint + " (keys: " + acct.keys.keySet() + ")");
        }
        long timeout = SIGNATURE_TIMEOUT_SECONDS;
        if (str(req, "timeout") != null) {
            try {
                timeout = (long) Double.parseDouble(str(req, "timeout"));
            } catch (NumberFormatException e) {
                throw new AdminFault(400, "timeout (seconds) must be a number");
            }
        }
        String mime = str(req, "mimetype");
        Txn t = newSignTxn(acct, k, texts, many == null ? str(req, "dtbs") : null, mime == null ? "text/plain" : mime,
                timeout, "admin");
        return obj("transid", t.id, "push", stringMap(requestEnvelope(t)));
    }

    private Object adminPush(Map<String, Object> req) throws AdminFault {
        Account acct = accountFor(str(req, "uuid"), str(req, "msisdn"));
        String type = str(req, "type");
        Txn t;
        Map<String, Object> body;
        if ("message".equals(type)) {
            String text = str(req, "message");
            t = newTxn(acct, Kind.MESSAGE);
            t.state = "sent";
            body = obj("message", text == null ? "" : text);
        } else if ("ping".equals(type)) {
            t = newTxn(acct, Kind.PING);
            body = obj("random", MsspCrypto.token(32));
        } else {
            throw new AdminFault(400, "type must be \"message\" or \"ping\"");
        }
        t.expiresAt = Long.MAX_VALUE;
        txns.put(t.id, t);
        log("push " + type + " " + t.id + " for " + acct.msisdn);
        return stringMap(channelEnvelope(acct, t.id, type, body));
    }

    private Object adminAccount(Account acct) {
        List<Object> keys = new ArrayList<>();
        for (Key k : acct.keys.values()) {
            keys.add(objWithNulls("keyid", k.spec.keyId, "name", k.spec.name, "keydef", k.spec.keyDef,
                    "blocked", k.blocked, "failures", k.failures, "subject", subjectOf(k),
                    "signaturealg", k.sigAlg, "certificate", certBase64(k)));
        }
        Map<String, Object> puk = acct.puk == null ? null
                : objWithNulls("blocked", acct.puk.blocked, "failures", acct.puk.failures,
                        "keys", new ArrayList<Object>(acct.puk.serverParts.keySet()));
        return objWithNulls("uuid", acct.uuid, "msisdn", acct.msisdn, "fcmtoken", acct.fcmToken,
                "preferredsigningmethod", acct.preferredSigningMethod, "language", acct.language,
                "pendingmsisdn", acct.pendingMsisdn, "keysenrolled", acct.keysEnrolled, "keys", keys, "puk", puk,
                "aesbits", acct.aesKey.length * 8);
    }

    /** By uuid, or the newest account with that msisdn. */
    private Account accountFor(String uuid, String msisdn) throws AdminFault {
        if (uuid != null) {
            Account a = accounts.get(uuid);
            if (a == null) {
                throw new AdminFault(404, "no account " + uuid);
            }
            return a;
        }
        if (msisdn == null) {
            throw new AdminFault(400, "msisdn (or uuid) is required");
        }
        Account found = null;
        for (Account a : accounts.values()) {
            if (msisdn.equals(a.msisdn)) {
                found = a;
            }
        }
        if (found == null) {
            throw new AdminFault(404, "no account for " + msisdn);
        }
        return found;
    }

    private static Map<String, Object> stringMap(Map<String, Object> m) {
        Map<String, Object> s = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : m.entrySet()) {
            s.put(e.getKey(), String.valueOf(e.getValue()));
        }
        return s;
    }
}
