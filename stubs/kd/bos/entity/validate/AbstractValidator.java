// Stand-in for the host platform (kd.bos): a plain replacement that lets the plug-ins run, not the platform.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;

/** A validator: checks the records of an operation and adds its messages. */
public abstract class AbstractValidator {
    protected ExtendedDataEntity[] dataEntities;
    protected String entityKey;
    private String operateKey;
    private String operationName;
    private OperateOption option;
    private final List<ValidationErrorInfo> messages = new ArrayList<>();

    /** Set by the operation engine before validate() (stand-in internal). */
    public void initialize(String entityKey, String operateKey, String operationName, OperateOption option,
            ExtendedDataEntity[] dataEntities) {
        this.entityKey = entityKey;
        this.operateKey = operateKey;
        this.operationName = operationName;
        this.option = option;
        this.dataEntities = dataEntities;
        this.messages.clear();
    }

    public abstract void validate();

    public void addErrorMessage(ExtendedDataEntity entity, String message) {
        add(entity, message, ErrorLevel.Error);
    }

    public void addWarningMessage(ExtendedDataEntity entity, String message) {
        add(entity, message, ErrorLevel.Warning);
    }

    private void add(ExtendedDataEntity entity, String message, ErrorLevel level) {
        messages.add(new ValidationErrorInfo("", entity.getBillPkId(), entity.getDataEntityIndex(), 0,
                getClass().getSimpleName(), entity.getBillNo(), message, level));
    }

    /** The messages added (stand-in internal). */
    public List<ValidationErrorInfo> getMessages() {
        return messages;
    }

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public String getEntityKey() {
        return entityKey;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public String getOperationName() {
        return operationName;
    }

    public OperateOption getOption() {
        return option;
    }
}
