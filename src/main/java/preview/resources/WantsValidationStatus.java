package preview.resources;

/**
 * Receives the result of a validation.
 * 
 */
public interface WantsValidationStatus {
  /**
   * No argument is passed, so the cause of failure isn't available.
   */
  void validateFailed();
  void validatePassed();
}
