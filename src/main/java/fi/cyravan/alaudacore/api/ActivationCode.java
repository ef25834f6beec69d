/*
 * Parses a colon-separated activation code and keeps the raw string so the object can be rebuilt
 * from a Parcel. The constructor splits the code on ":". With exactly six tokens it fills the
 * transaction id, a two-part token pair, an expiry time, URLs decoded from Base64, and key
 * definitions. With any other count, every parsed field is null and the timeout is Long.MAX_VALUE.
 * Only the raw string is parcelled, and CREATOR parses it again, so an unparcelled copy gets a
 * fresh expiry based on the clock at that moment.
 */
package fi.cyravan.alaudacore.api;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class ActivationCode implements Parcelable {

	private final String transId;
	private final String tokens;
	private final long   activationTimeout;
	private final String msspUrl;
	private final String secondaryUrl;
	private final String keyDefs;
	private final String activationCode;

	protected ActivationCode(Parcel in) {
		this(in.readString());
	}

	public ActivationCode(String activationCode) {
		this.activationCode = activationCode;
		String[] tokens = activationCode.split(":");
		if (tokens.length != 6){
			this.transId = null;
			this.tokens = null;
			this.activationTimeout = Long.MAX_VALUE;
			this.keyDefs = null;
			this.msspUrl = null;
			this.secondaryUrl = null;
		} else {
			long currentTime = System.currentTimeMillis();
			this.transId = tokens[0];
			this.tokens = tokens[1] + ":" + tokens[2];
			// Token 3 is a number of minutes added to the current time. For example, "5" gives now
			// + 300000 ms. A token that is not a number makes Long.parseLong throw
			// NumberFormatException.
			this.activationTimeout = currentTime + TimeUnit.MINUTES.toMillis(Long.parseLong(tokens[3]));
			String msspAndSecondary = new String(Base64.decode(tokens[4], Base64.NO_WRAP), StandardCharsets.UTF_8);
			String msspUrl;
			String secondaryUrl;
			// Token 4 decodes to either "primary" or "primary|secondary". Only the first two
			// pipe-separated parts are kept.
			if (msspAndSecondary.contains("|")) {
				msspUrl = msspAndSecondary.split("\\|")[0];
				secondaryUrl = msspAndSecondary.split("\\|")[1];
			} else {
				msspUrl = msspAndSecondary;
				secondaryUrl = null;
			}
			this.msspUrl = msspUrl;
			this.secondaryUrl = secondaryUrl;
			this.keyDefs = tokens[5];
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(activationCode);
	}

	protected long      getActivationTimeout() { return this.activationTimeout; }
	/**
	 * The tokens field holds tokens[1] + ":" + tokens[2], so index 1 here is the enroll token and
	 * index 0 in getQrToken is the QR token. Both getters expect a six-token code.
	 */
	protected String    getEnrollToken() { return this.tokens.split(":")[1]; }
	public static final Creator CREATOR = new Creator() {
		@Override
		public ActivationCode createFromParcel(Parcel in) {
			return new ActivationCode(in);
		}

		@Override
		public ActivationCode[] newArray(int size) {
			return new ActivationCode[size];
		}
	};
	public boolean isValid(){
		if(activationCode == null){return false;}
		String [] tokens = activationCode.split(":");
		// The token count is checked again, and any code that starts with "http" is rejected.
		return (!activationCode.startsWith("http") && tokens.length == 6);
	}
	protected String    getKeyDef() {
		return this.keyDefs;
	}
	/**
	 * Returns only definitions whose mode is B17; the rest are dropped. A code without six tokens
	 * gives an empty list.
	 */
	public    List<KeyDefinition> getKeyDefinitions() {
		if (this.keyDefs == null) return Collections.emptyList();
		String[] keyDefStrs = this.keyDefs.split(",");
		List<KeyDefinition> keyDefs = new ArrayList<>();
		for (String keyDefStr : keyDefStrs) {
			KeyDefinition keyDef = new KeyDefinition(keyDefStr);
			if (keyDef.getMode() != KeyDefinition.Mode.B17) continue;
			keyDefs.add(keyDef);
		}
		return keyDefs;
	}
	protected String    getQrToken() { return this.tokens.split(":")[0]; }
	protected String    getMsspUrl() { return this.msspUrl; }
	protected String    getSecondaryUrl() { return this.secondaryUrl; }
	protected String    getTransId() { return this.transId; }
	public String getActivationCode() {
		return this.activationCode;
	}
}
