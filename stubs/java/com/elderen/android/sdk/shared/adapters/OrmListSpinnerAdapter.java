// Stand-in for the maker's SDK: a spinner adapter whose items come from a select statement (run on the io scheduler).
package com.elderen.android.sdk.shared.adapters;

import android.content.Context;

import com.elderen.android.sdk.shared.adapters.select.OrmSelectStatement;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

public class OrmListSpinnerAdapter<T> extends OrmSpinnerAdapter<T> {

    private OrmSelectStatement<List<T>> selectStatement;

    public OrmListSpinnerAdapter(Context context, Class<T> dataClass) {
        super(context, dataClass);
    }

    public void setSelectStatement(OrmSelectStatement<List<T>> selectStatement) {
        this.selectStatement = selectStatement;
    }

    @Override
    public Completable reload() {
        return Single.fromCallable(() -> {
            List<T> items = selectStatement != null ? selectStatement.select(new ArrayList<>(getItemList())) : getItemList();
            return items != null ? new ArrayList<T>(items) : new ArrayList<T>();
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(loads::add)
                .doOnSuccess(this::setItemList)
                .ignoreElement();
    }
}
