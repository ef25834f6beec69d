package mn.tridumkey.sign_app_gov;

import androidx.lifecycle.ViewModel;

import fi.cyravan.alaudacore.api.ActivationCode;
import fi.cyravan.alaudacore.api.PIN;
import fi.cyravan.alaudacore.api.VerifyActivationCodeResult;

import java.util.ArrayList;
import java.util.List;

import support.ActivationStage;

/**
 * Activation state that MainActivity keeps across configuration changes: the activation code, the
 * verification result, the PINs buffered until enrollment and the stage. Held in memory only.
 */
public class ActivationStore extends ViewModel {

    private ActivationCode activationCode;
    private VerifyActivationCodeResult verificationResult;
    /**
     * Final and never reassigned, so a list taken from getPins stays the live buffer even after
     * clearPins.
     */
    private final List<PIN> pins = new ArrayList<>();
    /**
     * Null until setStage is called.
     */
    private ActivationStage stage;

    public void setActivationCode(ActivationCode activationCode) {
        this.activationCode = activationCode;
    }

    public void setVerificationResult(VerifyActivationCodeResult verificationResult) {
        this.verificationResult = verificationResult;
    }

    /**
     * Null until setVerificationResult has been called.
     */
    public VerifyActivationCodeResult getVerificationResult() {
        return verificationResult;
    }

    /**
     * Appends the PIN; the list keeps the order in which the PINs were added.
     */
    public void addPin(PIN pin) {
        // Duplicates are kept: adding the same PIN twice stores it twice.
        pins.add(pin);
    }

    /**
     * The buffered PINs, the live list itself.
     */
    public List<PIN> getPins() {
        return pins;
    }

    public void clearPins() {
        // Empties the same list, so any reference obtained from getPins is empty too.
        pins.clear();
    }

    public void setStage(ActivationStage stage) {
        this.stage = stage;
    }
}
