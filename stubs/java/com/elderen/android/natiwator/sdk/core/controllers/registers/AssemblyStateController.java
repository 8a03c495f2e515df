// Stand-in for the maker's SDK: the controller of OrmAssemblyState, with the server's assembly-state calls.
package com.elderen.android.natiwator.sdk.core.controllers.registers;

import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmWarehouseSlot;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmAssemblyState;
import com.elderen.android.natiwator.sdk.core.network.repositories.registers.AssemblyStateRepository;
import com.elderen.android.sdk.core.controllers.core.ModelController;
import com.elderen.android.sdk.core.database.dao.core.ModelDao;
import com.elderen.android.sdk.core.network.repositories.ModelRepository;
import com.elderen.android.sdk.shared.context.ProjectHelper;

import java.util.List;

public class AssemblyStateController extends ModelController<OrmAssemblyState> {

    private final AssemblyStateRepository assemblyStateRepository;

    public AssemblyStateController(ProjectHelper projectHelper, ModelDao<OrmAssemblyState> dao, ModelRepository<OrmAssemblyState> repository) {
        super(projectHelper, OrmAssemblyState.class, dao, repository);
        this.assemblyStateRepository = new AssemblyStateRepository(projectHelper);
    }

    public AssemblyStateRepository.ResponseBulkBind bulkBind(List<AssemblyStateRepository.RequestDocumentItem> items, OrmWarehouseSlot slot) throws Exception {
        return assemblyStateRepository.bulkBind(items, slot);
    }

    public AssemblyStateRepository.ResponseBulkUnbind bulkUnbind(List<AssemblyStateRepository.RequestDocumentItem> items, OrmWarehouseSlot slot) throws Exception {
        return assemblyStateRepository.bulkUnbind(items, slot);
    }

    public AssemblyStateRepository.ResponseBulkAssembled bulkAssembled(List<AssemblyStateRepository.RequestDocumentItem> items, OrmWarehouseSlot slot) throws Exception {
        return assemblyStateRepository.bulkAssembled(items, slot);
    }

    public AssemblyStateRepository.ResponseFetchAssemblyDocumentList fetchAssemblyDocumentList(AssemblyStateRepository.RequestFetchAssemblyDocumentList request) throws Exception {
        return assemblyStateRepository.fetchAssemblyDocumentList(request);
    }
}
