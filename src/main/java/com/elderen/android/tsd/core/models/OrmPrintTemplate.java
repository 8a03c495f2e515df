package com.elderen.android.tsd.core.models;

import com.elderen.android.sdk.core.models.core.OrmCatalog;
import com.elderen.android.tsd.core.database.dao.PrintTemplateDao;
import com.google.gson.Gson;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.field.SqlType;
import com.j256.ormlite.field.types.StringType;
import com.j256.ormlite.table.DatabaseTable;

/**
 * An HTML (Mustache) print template for the models named in its target list.
 */
@DatabaseTable(tableName = "print_template", daoClass = PrintTemplateDao.class)
public class OrmPrintTemplate extends OrmCatalog {

    @DatabaseField(columnName = "internal")
    private boolean internal;

    // Stored as a JSON array, so a query with a one-name array matches the templates of that model.
    @DatabaseField(columnName = "target_model_list", persisterClass = StringArrayPersister.class)
    private String[] targetModelList;

    @DatabaseField(columnName = "template", dataType = DataType.LONG_STRING)
    private String template;

    public void setInternal(boolean internal) {
        Object old = this.internal;
        this.internal = internal;
        notifyFieldChanged("internal", old, internal, false);
    }

    public void setTargetModelList(String[] targetModelList) {
        Object old = this.targetModelList;
        this.targetModelList = targetModelList;
        notifyFieldChanged("target_model_list", old, targetModelList, false);
    }

    public String getTemplate() {
        return template;
    }

    public void setTemplate(String template) {
        Object old = this.template;
        this.template = template;
        notifyFieldChanged("template", old, template, false);
    }

    public static class StringArrayPersister extends StringType {
        private static final StringArrayPersister INSTANCE = new StringArrayPersister();

        private StringArrayPersister() {
            super(SqlType.STRING, new Class<?>[]{String[].class});
        }

        public static StringArrayPersister getSingleton() {
            return INSTANCE;
        }

        @Override
        public Object javaToSqlArg(FieldType fieldType, Object javaObject) {
            return new Gson().toJson(javaObject);
        }

        @Override
        public Object sqlArgToJava(FieldType fieldType, Object sqlArg, int columnPos) {
            return new Gson().fromJson((String) sqlArg, String[].class);
        }
    }
}
