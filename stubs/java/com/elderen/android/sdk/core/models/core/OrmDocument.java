// Stand-in for the maker's SDK: the base of documents (numbered, dated, posted or not).
package com.elderen.android.sdk.core.models.core;

import android.content.Context;

import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.R;
import com.elderen.android.sdk.shared.helpers.DateTimeHelper;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;

import org.joda.time.DateTime;

import java.util.UUID;

public abstract class OrmDocument extends OrmModel {

    @DatabaseField(columnName = "sequence_number")
    private String sequenceNumber;

    @DatabaseField(columnName = "period_at", dataType = DataType.DATE_TIME)
    private DateTime periodAt;

    @DatabaseField(columnName = "posted")
    private boolean posted;

    @DatabaseField(columnName = "posted_at", dataType = DataType.DATE_TIME)
    private DateTime postedAt;

    @DatabaseField(columnName = "note")
    private String note;

    /** Simple class name of the responsible model (an employee). */
    @DatabaseField(columnName = "responsible_type")
    private String responsibleType;

    @DatabaseField(columnName = "responsible_id")
    private UUID responsibleId;

    public String getSequenceNumber() {
        return sequenceNumber;
    }

    public void setSequenceNumber(String sequenceNumber) {
        Object old = this.sequenceNumber;
        this.sequenceNumber = sequenceNumber;
        notifyFieldChanged("sequence_number", old, sequenceNumber, false);
    }

    public DateTime getPeriodAt() {
        return periodAt;
    }

    public void setPeriodAt(DateTime periodAt) {
        Object old = this.periodAt;
        this.periodAt = periodAt;
        notifyFieldChanged("period_at", old, periodAt, false);
    }

    public boolean isPosted() {
        return posted;
    }

    public void setPosted(boolean posted) {
        Object old = this.posted;
        this.posted = posted;
        notifyFieldChanged("posted", old, posted, false);
    }

    public DateTime getPostedAt() {
        return postedAt;
    }

    public void setPostedAt(DateTime postedAt) {
        Object old = this.postedAt;
        this.postedAt = postedAt;
        notifyFieldChanged("posted_at", old, postedAt, false);
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        Object old = this.note;
        this.note = note;
        notifyFieldChanged("note", old, note, false);
    }

    /** Stores the responsible model as its simple class name and id. */
    public void setResponsible(OrmModel responsible) {
        Object old = this.responsibleId;
        this.responsibleType = responsible != null ? responsible.getClass().getSimpleName() : null;
        this.responsibleId = responsible != null ? responsible.getId() : null;
        notifyFieldChanged("responsible_id", old, responsibleId, false);
    }

    /** "Поступление товаров № 12 от 01.02.2024". */
    @Override
    public String toString() {
        Context context = ElderenPlatform.instance().getContext();
        return kindName(getClass())
                + (sequenceNumber != null ? " " + context.getString(R.string.sdk_document_number, sequenceNumber) : "")
                + (periodAt != null ? " " + context.getString(R.string.sdk_document_date, DateTimeHelper.dateFormat(periodAt)) : "");
    }
}
