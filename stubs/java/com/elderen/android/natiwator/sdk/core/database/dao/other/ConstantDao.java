// Stand-in for the maker's SDK: the DAO of OrmConstant, with the constants' typed values.
package com.elderen.android.natiwator.sdk.core.database.dao.other;

import com.elderen.android.natiwator.sdk.core.models.other.OrmConstant;
import com.elderen.android.sdk.core.database.dao.core.ModelDao;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.UUID;

public class ConstantDao extends ModelDao<OrmConstant> {

    public ConstantDao(Class<OrmConstant> dataClass) throws SQLException {
        super(dataClass);
    }

    public ConstantDao(ConnectionSource connectionSource, Class<OrmConstant> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    /** The constant's value (a model, a flag or a text), or null when it is not defined. */
    public static <T> T getPredefinedConstant(String name) {
        return getPredefinedConstant(name, null);
    }

    /** The constant's value, or the default when it is not defined or cannot be read. */
    @SuppressWarnings("unchecked")
    public static <T> T getPredefinedConstant(String name, T defaultValue) {
        try {
            ProjectHelper helper = ProjectHelper.instance();
            ConstantDao dao = helper.getDao(OrmConstant.class);
            OrmConstant constant = dao.queryBuilder().where().eq("name", new SelectArg(name)).and().eq("deleted", false).queryForFirst();
            if (constant == null || constant.getValue() == null) return defaultValue;
            String value = constant.getValue();
            switch (String.valueOf(constant.getValueType())) {
                case "Boolean":
                    return (T) Boolean.valueOf(value);
                case "String":
                    return (T) value;
                default:
                    Class<?> modelClass = helper.parseModelName(constant.getValueType());
                    if (modelClass == null) return defaultValue;
                    Object model = helper.getDao(modelClass).queryForId(UUID.fromString(value));
                    return model != null ? (T) model : defaultValue;
            }
        } catch (SQLException | IllegalArgumentException e) {
            return defaultValue;
        }
    }
}
