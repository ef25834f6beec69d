package support;

/**
 * How far the activation has come; MainActivity keeps the constant's name in the "miteno" prefs.
 */
public enum ActivationStage {
    /**
     * Saved by name, so renaming a constant stops saved stages from being read back.
     */
    WELCOME,
    ACTIVATION_COMPLETE
}
