// Stand-in for the maker's SDK: the cloud server's assembly-state calls (bind, unbind, assembled, the list of documents to assemble), answered in process from the documents and assembly-state rows of the project's database.
package com.elderen.android.natiwator.sdk.core.network.repositories.registers;

import com.elderen.android.natiwator.sdk.core.database.dao.registers.AssemblyStateDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPartner;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmWarehouseSlot;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmAssemblyStatus;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmAssemblyState;
import com.elderen.android.sdk.core.database.dao.core.ModelDao;
import com.elderen.android.sdk.core.models.core.OrmDocument;
import com.elderen.android.sdk.core.models.core.OrmModel;
import com.elderen.android.sdk.core.network.cloud.CloudRepository;
import com.elderen.android.sdk.core.network.types.LBFilter;
import com.elderen.android.sdk.core.network.types.LBFilterOrder;
import com.elderen.android.sdk.core.network.types.LBFilterWhere;
import com.elderen.android.sdk.core.network.types.LBOperatorInq;
import com.elderen.android.sdk.core.types.OrmDecimal;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;

import org.joda.time.DateTime;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class AssemblyStateRepository {

    /** A document asked for by model name and id (no id: every document of the model), with the filter of its query. */
    public static class RequestDocumentItem {

        private final String modelName;
        private final UUID documentId;
        private final LBFilter filter;

        public RequestDocumentItem(String modelName, UUID documentId, LBFilter filter) {
            this.modelName = modelName;
            this.documentId = documentId;
            this.filter = filter != null ? filter : new LBFilter();
        }

        public String getModelName() {
            return modelName;
        }

        public UUID getDocumentId() {
            return documentId;
        }

        public LBFilter getFilter() {
            return filter;
        }
    }

    /** One page of the documents whose assembly is to reach the target status. */
    public static class RequestFetchAssemblyDocumentList {

        private OrmAssemblyStatus targetStatus;
        private LBFilterOrder order;
        private DateTime fromPeriodAt;
        private DateTime toPeriodAt;
        private Boolean showOnlyNotAssembled;
        private List<RequestDocumentItem> documentItemList = new ArrayList<>();
        private String search;
        private OrmDecimal skip;
        private OrmDecimal limit;

        public void setTargetStatus(OrmAssemblyStatus targetStatus) {
            this.targetStatus = targetStatus;
        }

        public void setOrder(LBFilterOrder order) {
            this.order = order;
        }

        public void setFromPeriodAt(DateTime fromPeriodAt) {
            this.fromPeriodAt = fromPeriodAt;
        }

        public void setToPeriodAt(DateTime toPeriodAt) {
            this.toPeriodAt = toPeriodAt;
        }

        public void setShowOnlyNotAssembled(Boolean showOnlyNotAssembled) {
            this.showOnlyNotAssembled = showOnlyNotAssembled;
        }

        public void setDocumentItemList(List<RequestDocumentItem> documentItemList) {
            this.documentItemList = documentItemList;
        }

        public void setSearch(String search) {
            this.search = search;
        }

        public void setSkip(OrmDecimal skip) {
            this.skip = skip;
        }

        public void setLimit(OrmDecimal limit) {
            this.limit = limit;
        }
    }

    /** A document (with its lines) and its assembly state. */
    public static class ResponseDocumentItem {

        private final OrmDocument document;
        private final OrmAssemblyState state;

        public ResponseDocumentItem(OrmDocument document, OrmAssemblyState state) {
            this.document = document;
            this.state = state;
        }

        public OrmDocument getDocument() {
            return document;
        }

        public OrmAssemblyStatus getStatus() {
            return state != null && state.getStatus() != null ? state.getStatus() : OrmAssemblyStatus.Created;
        }

        public boolean isBound() {
            return state != null && state.isBound();
        }

        public OrmWarehouseSlot getSlot() {
            return state != null ? state.getSlot() : null;
        }

        /** Items are the same when they are of the same document. */
        @Override
        public boolean equals(Object other) {
            return other instanceof ResponseDocumentItem && document.equals(((ResponseDocumentItem) other).document);
        }

        @Override
        public int hashCode() {
            return document.hashCode();
        }
    }

    /** Whether the call succeeded, and the documents it answered with. */
    public static class ResponseDocumentItemList {

        private final boolean result;
        private final List<ResponseDocumentItem> documentItemList;

        ResponseDocumentItemList(boolean result, List<ResponseDocumentItem> documentItemList) {
            this.result = result;
            this.documentItemList = documentItemList;
        }

        public boolean isResult() {
            return result;
        }

        public List<ResponseDocumentItem> getDocumentItemList() {
            return documentItemList;
        }
    }

    public static class ResponseBulkBind extends ResponseDocumentItemList {
        ResponseBulkBind(List<ResponseDocumentItem> documentItemList) {
            super(true, documentItemList);
        }
    }

    public static class ResponseBulkUnbind extends ResponseDocumentItemList {
        ResponseBulkUnbind(List<ResponseDocumentItem> documentItemList) {
            super(true, documentItemList);
        }
    }

    public static class ResponseBulkAssembled extends ResponseDocumentItemList {
        ResponseBulkAssembled(List<ResponseDocumentItem> documentItemList) {
            super(true, documentItemList);
        }
    }

    public static class ResponseFetchAssemblyDocumentList extends ResponseDocumentItemList {
        ResponseFetchAssemblyDocumentList(List<ResponseDocumentItem> documentItemList) {
            super(true, documentItemList);
        }
    }

    private interface StateChange {
        void apply(OrmAssemblyState current, OrmAssemblyState next);
    }

    private final ProjectHelper projectHelper;

    public AssemblyStateRepository(ProjectHelper projectHelper) {
        this.projectHelper = projectHelper;
    }

    /** Takes the documents for assembly (into the slot, when one is given). */
    public ResponseBulkBind bulkBind(List<RequestDocumentItem> items, OrmWarehouseSlot slot) throws Exception {
        return new ResponseBulkBind(change(items, (current, next) -> {
            next.setStatus(current != null ? current.getStatus() : OrmAssemblyStatus.Created);
            next.setBound(true);
            next.setSlot(slot != null ? slot : current != null ? current.getSlot() : null);
        }));
    }

    /** Releases the documents; their status stays. */
    public ResponseBulkUnbind bulkUnbind(List<RequestDocumentItem> items, OrmWarehouseSlot slot) throws Exception {
        return new ResponseBulkUnbind(change(items, (current, next) -> {
            next.setStatus(current != null ? current.getStatus() : OrmAssemblyStatus.Created);
            next.setBound(false);
            next.setSlot(current != null ? current.getSlot() : null);
        }));
    }

    /** Marks the documents assembled (into the slot, when one is given) and releases them. */
    public ResponseBulkAssembled bulkAssembled(List<RequestDocumentItem> items, OrmWarehouseSlot slot) throws Exception {
        return new ResponseBulkAssembled(change(items, (current, next) -> {
            next.setStatus(OrmAssemblyStatus.Assembled);
            next.setBound(false);
            next.setSlot(slot != null ? slot : current != null ? current.getSlot() : null);
        }));
    }

    /**
     * The documents of the asked models (not deleted) in the period, of the partners in each filter,
     * matching the search by number or partner name, only those not at the target status when asked;
     * ordered by date and cut to the page. Documents come with their lines, as the document DAOs read them.
     */
    public ResponseFetchAssemblyDocumentList fetchAssemblyDocumentList(RequestFetchAssemblyDocumentList request) throws Exception {
        AssemblyStateDao stateDao = projectHelper.getDao(OrmAssemblyState.class);
        OrmAssemblyStatus targetStatus = request.targetStatus != null ? request.targetStatus : OrmAssemblyStatus.Assembled;
        List<ResponseDocumentItem> found = new ArrayList<>();
        for (RequestDocumentItem item : request.documentItemList) {
            Class<?> modelClass = projectHelper.parseModelName(item.getModelName());
            if (modelClass == null || !OrmDocument.class.isAssignableFrom(modelClass)) {
                continue;
            }
            ModelDao<OrmDocument> dao = projectHelper.getDao(modelClass);
            QueryBuilder<OrmDocument, UUID> builder = dao.queryBuilder();
            Where<OrmDocument, UUID> where = builder.where().eq("deleted", false);
            if (item.getDocumentId() != null) {
                where.and().eq("id", new SelectArg(item.getDocumentId()));
            }
            if (request.fromPeriodAt != null) {
                where.and().ge("period_at", new SelectArg(request.fromPeriodAt));
            }
            if (request.toPeriodAt != null) {
                where.and().le("period_at", new SelectArg(request.toPeriodAt));
            }
            for (Map.Entry<String, Object> condition : item.getFilter().getWhere().getConditions().entrySet()) {
                Object inq = condition.getValue() instanceof LBFilterWhere ? ((LBFilterWhere) condition.getValue()).getConditions().get(LBOperatorInq.NAME) : null;
                if (inq instanceof LBOperatorInq) {
                    // A field named as a reference (partnerId) is the reference's column (partner).
                    String column = condition.getKey().replaceAll("Id$", "").replaceAll("([A-Z])", "_$1").toLowerCase();
                    List<UUID> ids = new ArrayList<>();
                    for (String value : ((LBOperatorInq) inq).getValues()) {
                        ids.add(UUID.fromString(value));
                    }
                    where.and().in(column, ids.toArray());
                }
            }
            if (request.search != null && !request.search.isEmpty()) {
                String pattern = "%" + request.search.toLowerCase().replace(" ", "%") + "%";
                if (dao.getTableInfo().hasColumnName("partner")) {
                    QueryBuilder<OrmPartner, UUID> partners = projectHelper.<ModelDao<OrmPartner>>getDao(OrmPartner.class).queryBuilder();
                    partners.selectRaw("id").where().like("search_name", new SelectArg(pattern));
                    where.like("sequence_number", new SelectArg(pattern));
                    where.in("partner", partners);
                    where.or(2);
                    where.and(2);
                } else {
                    where.and().like("sequence_number", new SelectArg(pattern));
                }
            }
            for (OrmDocument document : builder.query()) {
                OrmAssemblyState state = stateDao.fetchState(null, document);
                boolean assembled = state != null && state.getStatus() == targetStatus;
                if (Boolean.TRUE.equals(request.showOnlyNotAssembled) && assembled) {
                    continue;
                }
                found.add(new ResponseDocumentItem(document, state));
            }
        }
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < found.size(); i++) {
            order.add(i);
        }
        Comparator<Integer> byDate = Comparator.comparing(i -> periodOf(found.get(i)));
        boolean ascending = request.order != null && request.order.getOrder() == LBFilterOrder.Order.ASC;
        order.sort(ascending ? byDate : byDate.reversed());
        int skip = request.skip != null ? request.skip.intValue() : 0;
        int limit = request.limit != null ? request.limit.intValue() : Integer.MAX_VALUE;
        List<ResponseDocumentItem> page = new ArrayList<>();
        for (int i = skip; i < order.size() && page.size() < limit; i++) {
            page.add(found.get(order.get(i)));
        }
        return new ResponseFetchAssemblyDocumentList(page);
    }

    private static DateTime periodOf(ResponseDocumentItem item) {
        DateTime period = item.getDocument().getPeriodAt();
        return period != null ? period : new DateTime(0);
    }

    /** Adds a state row to each asked document that exists; answers with the documents and their new state. */
    private List<ResponseDocumentItem> change(List<RequestDocumentItem> items, StateChange stateChange) throws Exception {
        AssemblyStateDao stateDao = projectHelper.getDao(OrmAssemblyState.class);
        CloudRepository<OrmAssemblyState> server = new CloudRepository<>(stateDao);
        List<ResponseDocumentItem> result = new ArrayList<>();
        for (RequestDocumentItem item : items) {
            Class<?> modelClass = projectHelper.parseModelName(item.getModelName());
            if (modelClass == null || !OrmDocument.class.isAssignableFrom(modelClass) || item.getDocumentId() == null) {
                continue;
            }
            ModelDao<OrmDocument> dao = projectHelper.getDao(modelClass);
            OrmDocument document = dao.queryForId(item.getDocumentId());
            if (document == null || document.isDeleted()) {
                continue;
            }
            OrmAssemblyState current = stateDao.fetchState(null, document);
            OrmAssemblyState next = new OrmAssemblyState();
            // Rows follow one another in time, so the latest row is the current state.
            DateTime now = DateTime.now();
            next.setPeriod(current != null && !now.isAfter(current.getPeriod()) ? current.getPeriod().plusMillis(1) : now);
            next.setDocumentType(modelClass.getSimpleName());
            next.setDocumentId(document.getId());
            stateChange.apply(current, next);
            next.setSyncState(OrmModel.SyncState.VERIFIED);
            stateDao.create(next);
            server.push(next);
            result.add(new ResponseDocumentItem(document, next));
        }
        return result;
    }
}
