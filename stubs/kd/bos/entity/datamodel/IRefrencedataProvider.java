// Stand-in for the host platform (kd.bos): a plain replacement, not the platform.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.metadata.IDataEntityType;

/** Fills the reference fields of records handed back by a conversion. */
public interface IRefrencedataProvider {
    void fillReferenceData(Object[] dataEntities, IDataEntityType type);
}
