// Stand-in for the host platform (kd.bos): a plain replacement that lets the plug-ins run, not the platform.
package kd.bos.entity.plugin.args;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;

/** After the operation's transaction. */
public class AfterOperationArgs {
    private final String operationKey;
    private DynamicObject[] dataEntities;
    private final List<ExtendedDataEntity> selectedRows;

    public AfterOperationArgs(String operationKey, DynamicObject[] dataEntities, List<ExtendedDataEntity> selectedRows) {
        this.operationKey = operationKey;
        this.dataEntities = dataEntities;
        this.selectedRows = selectedRows;
    }

    public String getOperationKey() {
        return operationKey;
    }

    public DynamicObject[] getDataEntities() {
        return dataEntities;
    }

    public void setDataEntities(DynamicObject[] dataEntities) {
        this.dataEntities = dataEntities;
    }

    public List<ExtendedDataEntity> getSelectedRows() {
        return selectedRows;
    }
}
