package com.elderen.android.tsd.assembledvalidation;

import com.elderen.android.natiwator.sdk.core.controllers.registers.AssemblyStateController;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmAssemblyState;
import com.elderen.android.natiwator.sdk.core.network.repositories.registers.AssemblyStateRepository;
import com.elderen.android.sdk.shared.activities.OrmActivity;
import com.elderen.android.sdk.shared.adapters.OrmRecyclerAdapter;
import com.elderen.android.sdk.shared.context.ProjectHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Grid adapter over the server's list of documents to assemble. Each load builds a request, lets
 * the select, search and pagination statements fill it, and asks the assembly-state controller
 * for that page. Rows are known by their document.
 */
public class AssembledValidationAdapter extends OrmRecyclerAdapter<AssemblyStateRepository.ResponseDocumentItem, AssemblyStateRepository.RequestFetchAssemblyDocumentList> {

    public AssembledValidationAdapter(OrmActivity activity) {
        super(activity, AssemblyStateRepository.ResponseDocumentItem.class);
    }

    @Override
    protected List<AssemblyStateRepository.ResponseDocumentItem> load() throws Exception {
        AssemblyStateRepository.RequestFetchAssemblyDocumentList request = new AssemblyStateRepository.RequestFetchAssemblyDocumentList();
        if (selectStatement != null) {
            request = selectStatement.select(request);
        }
        if (request == null) {
            return new ArrayList<>();
        }
        // The search statement gets its conditions whether or not a text is typed; it clears the
        // request's search for an empty text.
        prepareSearch();
        if (searchingStatement != null) {
            request = searchingStatement.search(request);
        }
        if (paginationStatement != null) {
            request = paginationStatement.paginate(request);
        }
        AssemblyStateController controller = ProjectHelper.instance().getController(OrmAssemblyState.class);
        return new ArrayList<>(controller.fetchAssemblyDocumentList(request).getDocumentItemList());
    }
}
