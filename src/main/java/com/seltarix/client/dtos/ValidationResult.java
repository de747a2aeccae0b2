package com.seltarix.client.dtos;

import java.util.ArrayList;
import java.util.List;

/**
 * Outcome of SignParameter.validate: valid, or the list of rules that failed.
 */
public class ValidationResult {
    /**
     * Defaults to false. errors starts as an empty list and is null only after setErrors(null).
     */
    private boolean valid;
    private List<String> errors = new ArrayList<>();

    public boolean isValid() { return valid; }
    public void setValid(boolean valid) { this.valid = valid; }

    public List<String> getErrors() { return errors; }
    public void setErrors(List<String> errors) { this.errors = errors; }
}
