/*
 * Validator with an empty body; it never adds an error message.
 */
package kd.mmc.pom.opplugin.mro.validator;

import kd.bos.entity.validate.AbstractValidator;

public class MROOrderProjectCustomerMTCVal extends AbstractValidator {
    @Override
    public void validate() {
    }
}
