package mycommon;

/**
 * Interface to inform an object that validation has either passed or failed.
 *
 */
public interface WantsValidationStatus {
    /**
     * Tells the Object that the validation passed.
     */
    public void validatePassed();

    /**
     * Tells the Object that the validation failed.
     */
    public void validateFailed();
}
