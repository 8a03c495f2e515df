// Stand-in for the maker's SDK: a grid adapter over a database query (OrmLite QueryBuilder), run on the io scheduler.
package com.elderen.android.sdk.shared.adapters;

import android.content.Context;

import com.elderen.android.sdk.core.database.dao.core.ModelDao;
import com.elderen.android.sdk.core.models.core.OrmCatalog;
import com.elderen.android.sdk.core.models.core.OrmModel;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.StatementBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.CompiledStatement;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.support.DatabaseConnection;
import com.j256.ormlite.support.DatabaseResults;

import java.lang.reflect.Field;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class OrmQueryRecyclerAdapter<T> extends OrmRecyclerAdapter<T, QueryBuilder<T, UUID>> {

    public OrmQueryRecyclerAdapter(Context context, Class<T> dataClass) {
        super(context, dataClass);
    }

    /**
     * select → search (a fresh query of ids, kept as "id IN (...)") or, without a search, the
     * current group of a grid that shows groups → pagination.
     */
    @Override
    @SuppressWarnings("unchecked")
    protected List<T> load() throws Exception {
        ModelDao modelDao = ProjectHelper.instance().getDao(getDataClass());
        BaseDaoImpl<T, UUID> dao = modelDao;
        QueryBuilder<T, UUID> query = dao.queryBuilder();
        if (selectStatement != null) query = selectStatement.select(query);
        if (query == null) return new ArrayList<>();
        if (prepareSearch()) {
            QueryBuilder<T, UUID> search = searchingStatement.search(dao.queryBuilder());
            if (search == null) return new ArrayList<>();
            if (selectList.get(search) == null) search.selectColumns("id"); // unless the search selects the id itself
            andWhere(query).in("id", search);
        } else if (isParentFilter() && OrmCatalog.class.isAssignableFrom(getDataClass())) {
            Object parent = getParentFilter();
            if (parent == null) andWhere(query).isNull("parent_id");
            else andWhere(query).eq("parent_id", ((OrmModel) parent).getId());
        }
        if (paginationStatement != null) query = paginationStatement.paginate(query);
        return query(dao, query);
    }

    private static final Field builderWhere;
    private static final Field clauseStackLevel;
    private static final Field selectList;

    static {
        try {
            builderWhere = StatementBuilder.class.getDeclaredField("where");
            builderWhere.setAccessible(true);
            clauseStackLevel = Where.class.getDeclaredField("clauseStackLevel");
            clauseStackLevel.setAccessible(true);
            selectList = QueryBuilder.class.getDeclaredField("selectList");
            selectList.setAccessible(true);
        } catch (NoSuchFieldException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    /** The query's where, ready for one more clause that is ANDed to what it already holds. */
    @SuppressWarnings("unchecked")
    public static <T> Where<T, UUID> andWhere(QueryBuilder<T, UUID> query) {
        try {
            Where<T, UUID> where = (Where<T, UUID>) builderWhere.get(query);
            if (where == null) return query.where();
            return clauseStackLevel.getInt(where) > 0 ? where.and() : where;
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the query; a raw select (selectRaw) sets the model's fields of the columns its rows hold, the others keep their defaults. */
    private static <T> List<T> query(BaseDaoImpl<T, UUID> dao, QueryBuilder<T, UUID> builder) throws SQLException {
        PreparedQuery<T> query = builder.prepare();
        if (query.getType() != StatementBuilder.StatementType.SELECT_RAW) return dao.query(query);
        ConnectionSource connectionSource = dao.getConnectionSource();
        DatabaseConnection connection = connectionSource.getReadOnlyConnection(dao.getTableName());
        CompiledStatement statement = null;
        DatabaseResults results = null;
        try {
            statement = query.compile(connection, StatementBuilder.StatementType.SELECT_RAW);
            results = statement.runQuery(null);
            List<String> columns = Arrays.asList(results.getColumnNames());
            Map<String, Integer> positions = new HashMap<>();
            List<T> list = new ArrayList<>();
            for (boolean more = results.first(); more; more = results.next()) {
                T object = dao.createObjectInstance();
                for (FieldType field : dao.getTableInfo().getFieldTypes()) {
                    if (columns.contains(field.getColumnName())) field.assignField(connectionSource, object, field.resultToJava(results, positions), false, null);
                }
                list.add(object);
            }
            return list;
        } finally {
            if (results != null) results.closeQuietly();
            if (statement != null) statement.closeQuietly();
            connectionSource.releaseConnection(connection);
        }
    }
}
