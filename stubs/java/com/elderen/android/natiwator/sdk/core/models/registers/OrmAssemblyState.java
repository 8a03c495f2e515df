// Stand-in for the maker's SDK: the register of document assembly states.
package com.elderen.android.natiwator.sdk.core.models.registers;

import com.elderen.android.natiwator.sdk.core.database.dao.registers.AssemblyStateDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmWarehouseSlot;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmAssemblyStatus;
import com.elderen.android.sdk.core.models.core.OrmModel;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.joda.time.DateTime;

import java.util.UUID;

/** One row per change of a document's assembly (bound, unbound, assembled); the latest row is the current state. */
@DatabaseTable(tableName = "assembly_state", daoClass = AssemblyStateDao.class)
public class OrmAssemblyState extends OrmModel {

    @DatabaseField(columnName = "period", dataType = DataType.DATE_TIME)
    private DateTime period;

    /** The document's model name (its class's simple name). */
    @DatabaseField(columnName = "document_type")
    private String documentType;

    @DatabaseField(columnName = "document_id")
    private UUID documentId;

    @DatabaseField(columnName = "status", dataType = DataType.ENUM_STRING)
    private OrmAssemblyStatus status;

    /** Whether the document is taken for assembly. */
    @DatabaseField(columnName = "bound")
    private boolean bound;

    @DatabaseField(columnName = "slot", foreign = true, foreignAutoRefresh = true)
    private OrmWarehouseSlot slot;

    public DateTime getPeriod() {
        return period;
    }

    public void setPeriod(DateTime period) {
        Object old = this.period;
        this.period = period;
        notifyFieldChanged("period", old, period, false);
    }

    public String getDocumentType() {
        return documentType;
    }

    public void setDocumentType(String documentType) {
        Object old = this.documentType;
        this.documentType = documentType;
        notifyFieldChanged("document_type", old, documentType, false);
    }

    public UUID getDocumentId() {
        return documentId;
    }

    public void setDocumentId(UUID documentId) {
        Object old = this.documentId;
        this.documentId = documentId;
        notifyFieldChanged("document_id", old, documentId, false);
    }

    public OrmAssemblyStatus getStatus() {
        return status;
    }

    public void setStatus(OrmAssemblyStatus status) {
        Object old = this.status;
        this.status = status;
        notifyFieldChanged("status", old, status, false);
    }

    public boolean isBound() {
        return bound;
    }

    public void setBound(boolean bound) {
        Object old = this.bound;
        this.bound = bound;
        notifyFieldChanged("bound", old, bound, false);
    }

    public OrmWarehouseSlot getSlot() {
        return slot;
    }

    public void setSlot(OrmWarehouseSlot slot) {
        Object old = this.slot;
        this.slot = slot;
        notifyFieldChanged("slot", old, slot, false);
    }
}
