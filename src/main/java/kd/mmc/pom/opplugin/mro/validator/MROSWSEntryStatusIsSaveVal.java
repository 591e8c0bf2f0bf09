/*
 * Empty validate: this validator never blocks the operation it guards.
 */
package kd.mmc.pom.opplugin.mro.validator;

import kd.bos.entity.validate.AbstractValidator;

public class MROSWSEntryStatusIsSaveVal extends AbstractValidator {
    @Override
    public void validate() {
    }
}
