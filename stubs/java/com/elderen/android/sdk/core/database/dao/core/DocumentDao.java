// Stand-in for the maker's SDK: the DAO of a document (its lines, write, post and unpost with the stock register, copy).
package com.elderen.android.sdk.core.database.dao.core;

import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProduct;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductFeature;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductUnit;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmWarehouse;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmProductInStock;
import com.elderen.android.sdk.R;
import com.elderen.android.sdk.core.database.validators.OrmValueValidator;
import com.elderen.android.sdk.core.models.core.OrmDocument;
import com.elderen.android.sdk.core.models.core.OrmModel;
import com.elderen.android.sdk.core.types.OrmDecimal;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTable;

import org.joda.time.DateTime;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class DocumentDao<T extends OrmDocument> extends ModelDao<T> {

    public enum PostMode {
        WRITE, POST, UNPOST
    }

    /** Columns a copy does not take over: the copy is a new, unposted, unnumbered document. */
    private static final List<String> NOT_COPIED = Arrays.asList("id", "owner_id", "deleted", "sync_state", "created_at", "updated_at",
            "sequence_number", "period_at", "posted", "posted_at");

    public DocumentDao(Class<T> dataClass) throws SQLException {
        super(dataClass);
    }

    public DocumentDao(ConnectionSource connectionSource, Class<T> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    /**
     * Writes the document with its lines; POST marks it posted now and UNPOST takes the mark away.
     * The stock register then holds the posted document's movements, and none of an unposted one.
     */
    public void makePosted(T document, PostMode mode) throws Exception {
        TransactionManager.callInTransaction(getConnectionSource(), () -> {
            if (!document.isNew()) loadLines(document, true);
            if (mode == PostMode.POST) {
                document.setPosted(true);
                document.setPostedAt(DateTime.now());
            } else if (mode == PostMode.UNPOST) {
                document.setPosted(false);
                document.setPostedAt(null);
            }
            createOrUpdate(document);
            ModelDao<OrmProductInStock> stockDao = ProjectHelper.instance().getDao(OrmProductInStock.class);
            deleteStockMovements(stockDao, Collections.singletonList(document));
            if (document.isPosted()) {
                for (OrmProductInStock movement : fetchStockMovements(document)) {
                    movement.setRecorder(document);
                    stockDao.create(movement);
                }
            }
            return null;
        });
    }

    /** The stock register rows the posted document makes; documents that move no stock make none. */
    protected List<OrmProductInStock> fetchStockMovements(T document) throws SQLException {
        return Collections.emptyList();
    }

    /** A register row: the quantity in the product's base unit, in stock and in reserve, signed by the caller. */
    protected static OrmProductInStock newStockMovement(OrmProduct product, OrmProductFeature feature, OrmProductUnit unit, OrmWarehouse warehouse,
                                                        BigDecimal inStock, BigDecimal inReserve) {
        BigDecimal coefficient = unit != null && unit.getCoefficient() != null && unit.getCoefficient().signum() > 0 ? unit.getCoefficient() : BigDecimal.ONE;
        OrmProductInStock movement = new OrmProductInStock();
        movement.setProduct(product);
        movement.setFeature(feature);
        movement.setWarehouse(warehouse);
        movement.setInStock(new OrmDecimal(inStock.multiply(coefficient)));
        movement.setInReserve(new OrmDecimal(inReserve.multiply(coefficient)));
        return movement;
    }

    private void deleteStockMovements(ModelDao<OrmProductInStock> stockDao, Collection<T> documents) throws SQLException {
        for (T document : documents) {
            DeleteBuilder<OrmProductInStock, UUID> builder = stockDao.deleteBuilder();
            builder.where().eq("recorder_id", new SelectArg(document.getId()));
            builder.delete();
        }
    }

    /** New documents get today's date when none is set and the next number of their kind. */
    @Override
    public int create(T document) throws SQLException {
        if (document.getPeriodAt() == null) {
            document.setPeriodAt(DateTime.now());
        }
        if (document.getSequenceNumber() == null || document.getSequenceNumber().isEmpty()) {
            long last = queryRawValue("SELECT IFNULL(MAX(CAST(sequence_number AS INTEGER)), 0) FROM " + getTableName());
            document.setSequenceNumber(String.valueOf(last + 1));
        }
        return TransactionManager.callInTransaction(getConnectionSource(), () -> {
            int result = super.create(document);
            storeLines(document);
            return result;
        });
    }

    @Override
    public int update(T document) throws SQLException {
        return TransactionManager.callInTransaction(getConnectionSource(), () -> {
            int result = super.update(document);
            storeLines(document);
            return result;
        });
    }

    /** Deleted documents take their lines and their register rows with them. */
    @Override
    public int delete(Collection<T> documents) throws SQLException {
        return TransactionManager.callInTransaction(getConnectionSource(), () -> {
            deleteStockMovements(ProjectHelper.instance().getDao(OrmProductInStock.class), documents);
            for (T document : documents) {
                for (Class<?> lineClass : lineClasses()) deleteLines(document, lineClass);
            }
            return super.delete(documents);
        });
    }

    // Documents read here come with their lines.

    @Override
    public T queryForId(UUID id) throws SQLException {
        return loadLines(super.queryForId(id));
    }

    @Override
    public T queryForFirst(PreparedQuery<T> preparedQuery) throws SQLException {
        return loadLines(super.queryForFirst(preparedQuery));
    }

    @Override
    public List<T> query(PreparedQuery<T> preparedQuery) throws SQLException {
        List<T> documents = super.query(preparedQuery);
        for (T document : documents) loadLines(document);
        return documents;
    }

    @Override
    public List<T> queryForAll() throws SQLException {
        List<T> documents = super.queryForAll();
        for (T document : documents) loadLines(document);
        return documents;
    }

    /** Every line has a product. */
    @Override
    public OrmValueValidator.ValidationResult validate(T document) throws SQLException {
        for (Class<?> lineClass : lineClasses()) {
            if (!ProjectHelper.instance().getDao(lineClass).getTableInfo().hasColumnName("product")) continue;
            for (OrmModel line : lineList(document, lineClass)) {
                if (line.getValue("product") == null) {
                    return OrmValueValidator.ValidationResult.newInstance(false, R.string.msg_product_not_defined);
                }
            }
        }
        return super.validate(document);
    }

    /** A new, unposted document with the same header and copies of the lines (new ids); it is not stored. */
    public T copy(T document) throws SQLException {
        T copy = copyColumns(document, getTableInfo().getFieldTypes());
        copy.setId(UUID.randomUUID());
        for (Class<?> lineClass : lineClasses()) {
            FieldType[] fieldTypes = ProjectHelper.instance().getDao(lineClass).getTableInfo().getFieldTypes();
            List<OrmModel> lines = lineList(copy, lineClass);
            for (OrmModel line : lineList(document, lineClass)) {
                OrmModel lineCopy = copyColumns(line, fieldTypes);
                lineCopy.setId(UUID.randomUUID());
                lines.add(lineCopy);
            }
        }
        return copy;
    }

    @SuppressWarnings("unchecked")
    private static <M extends OrmModel> M copyColumns(M source, FieldType[] fieldTypes) throws SQLException {
        try {
            M copy = (M) source.getClass().getDeclaredConstructor().newInstance();
            for (FieldType fieldType : fieldTypes) {
                String column = fieldType.getColumnName();
                if (!NOT_COPIED.contains(column)) copy.setValue(column, source.getValue(column));
            }
            return copy;
        } catch (ReflectiveOperationException e) {
            throw new SQLException(e);
        }
    }

    // Lines: the document's nested models with a table of their own, kept in get<Line>List() and
    // stored with owner_id = the document.

    public List<Class<?>> lineClasses() {
        List<Class<?>> classes = new ArrayList<>();
        for (Class<?> nested : getDataClass().getDeclaredClasses()) {
            if (nested.isAnnotationPresent(DatabaseTable.class) && OrmModel.class.isAssignableFrom(nested)) classes.add(nested);
        }
        return classes;
    }

    /** "OrmProductItem" lines live in the field productItemList, read by getProductItemList(). */
    public static String listName(Class<?> lineClass) {
        String name = lineClass.getSimpleName().replaceFirst("^Orm", "");
        return Character.toLowerCase(name.charAt(0)) + name.substring(1) + "List";
    }

    @SuppressWarnings("unchecked")
    public static List<OrmModel> lineList(OrmDocument document, Class<?> lineClass) throws SQLException {
        String name = listName(lineClass);
        try {
            return (List<OrmModel>) document.getClass().getMethod("get" + Character.toUpperCase(name.charAt(0)) + name.substring(1)).invoke(document);
        } catch (ReflectiveOperationException e) {
            throw new SQLException(e);
        }
    }

    /** Whether the document holds these lines in memory (a document pulled from the server does not). */
    private static boolean holdsLines(OrmDocument document, Class<?> lineClass) throws SQLException {
        try {
            Field field = document.getClass().getDeclaredField(listName(lineClass));
            field.setAccessible(true);
            return field.get(document) != null;
        } catch (ReflectiveOperationException e) {
            throw new SQLException(e);
        }
    }

    private T loadLines(T document) throws SQLException {
        return loadLines(document, false);
    }

    /** Reads the document's lines; onlyMissing leaves the lists the document already holds as they are. */
    private T loadLines(T document, boolean onlyMissing) throws SQLException {
        if (document == null) return null;
        for (Class<?> lineClass : lineClasses()) {
            if (onlyMissing && holdsLines(document, lineClass)) continue;
            ModelDao<OrmModel> lineDao = ProjectHelper.instance().getDao(lineClass);
            QueryBuilder<OrmModel, UUID> builder = lineDao.queryBuilder();
            builder.where().eq("owner_id", new SelectArg(document.getId()));
            builder.orderByRaw(lineDao.getTableInfo().hasColumnName("line_number") ? "line_number, rowid" : "rowid");
            List<OrmModel> lines = lineList(document, lineClass);
            lines.clear();
            for (OrmModel line : builder.query()) {
                line.resetDirty();
                lines.add(line);
            }
        }
        return document;
    }

    private void storeLines(T document) throws SQLException {
        for (Class<?> lineClass : lineClasses()) {
            if (!holdsLines(document, lineClass)) continue;
            deleteLines(document, lineClass);
            ModelDao<OrmModel> lineDao = ProjectHelper.instance().getDao(lineClass);
            boolean numbered = lineDao.getTableInfo().hasColumnName("line_number");
            int lineNumber = 0;
            for (OrmModel line : lineList(document, lineClass)) {
                line.setValue("owner_id", document);
                if (numbered) line.setValue("line_number", ++lineNumber);
                lineDao.create(line);
            }
        }
    }

    private void deleteLines(T document, Class<?> lineClass) throws SQLException {
        DeleteBuilder<OrmModel, UUID> builder = ProjectHelper.instance().<ModelDao<OrmModel>>getDao(lineClass).deleteBuilder();
        builder.where().eq("owner_id", new SelectArg(document.getId()));
        builder.delete();
    }
}
