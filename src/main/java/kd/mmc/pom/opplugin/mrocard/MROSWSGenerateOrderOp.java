/*
 * Operation plugin with no overrides, so it adds no behaviour.
 */
package kd.mmc.pom.opplugin.mrocard;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;

public class MROSWSGenerateOrderOp extends AbstractOperationServicePlugIn {
}
