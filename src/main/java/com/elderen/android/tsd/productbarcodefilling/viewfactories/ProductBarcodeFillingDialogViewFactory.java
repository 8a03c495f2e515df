/*
 * Renders OrmProductBarcode items as text rows for a spinner, with one method for the closed field
 * and one for the drop-down list. Both methods inflate a layout only when no view is given for
 * reuse, and keep the found TextView in the view's tag so later calls skip the lookup. Both apply
 * the same rule to choose the label and its colour.
 */
package com.elderen.android.tsd.productbarcodefilling.viewfactories;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.elderen.android.natiwator.sdk.core.models.registers.OrmProductBarcode;
import com.elderen.android.sdk.shared.factories.SpinnerViewFactory;
import com.elderen.android.tsd.R;

/**
 * Фабрика пользовательских представлений для создания выпадающих элементов списка и элементов списка, выбранных пользователем.
 */
@SuppressWarnings("unused")
public class ProductBarcodeFillingDialogViewFactory extends SpinnerViewFactory<OrmProductBarcode> {
    /**
     * Выпадающий элемент списка и выбранный пользователем.
     *
     * @param context     Контекст.
     * @param obj         Объект отображения.
     * @param position    Позиция.
     * @param convertView Преоброзованное представление. Если параметр не равен нулю то его необходимо использовать повторно.
     * @param parent      Представление.
     * @return Представление данных по индексу.
     */
    @Override
    public View getView(Context context, OrmProductBarcode obj, int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // A reused view is assumed to carry the ViewHolder set when this method inflated it; the
        // tag is cast to that type without a check.
        if (convertView == null) {
            convertView = LayoutInflater.from(context)
                    .inflate(com.elderen.android.tsd.R.layout.spinner_item, parent, false);
            viewHolder = new ViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // The label is chosen in order: a null object gives "unavailable", a new object gives the
        // new-barcode message, and otherwise the stored barcode is shown. A null or empty barcode
        // falls back to the invalid-barcode message, so an existing record whose barcode is "" is
        // labelled as invalid.
        String strElement;
        if (obj == null) {
            strElement = context.getString(com.elderen.android.tsd.R.string.unavailable);
        } else if (obj.isNew()) {
            strElement = context.getString(com.elderen.android.tsd.R.string.msg_new_barcode);
        } else {
            strElement = obj.getBarcode();
            if (strElement == null || strElement.isEmpty())
                strElement = context.getString(com.elderen.android.tsd.R.string.msg_invalid_barcode);
        }

        // Only a null object gets the error colour. A record with an empty barcode still uses the
        // primary text colour even though its label is the invalid-barcode message.
        if (obj == null)
            viewHolder.tvName.setTextColor(ContextCompat.getColor(context, com.elderen.android.tsd.R.color.error));
        else
            viewHolder.tvName.setTextColor(ContextCompat.getColor(context, com.elderen.android.tsd.R.color.primary_text));

        viewHolder.tvName.setText(strElement);

        return convertView;
    }

    /**
     * Builds each row of the open list in the same way as getView, but from the separate drop-down
     * layout and with its own holder type, so reused views from the two methods are not mixed.
     */
    @Override
    public View getDropDownView(Context context, OrmProductBarcode obj, int position, View convertView, ViewGroup parent) {
        DropDownViewHolder viewHolder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context)
                    .inflate(com.elderen.android.tsd.R.layout.spinner_item_dropdown, parent, false);
            viewHolder = new DropDownViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (DropDownViewHolder) convertView.getTag();
        }

        String strElement;
        if (obj == null)
            strElement = context.getString(com.elderen.android.tsd.R.string.unavailable);
        else if (obj.isNew())
            strElement = context.getString(com.elderen.android.tsd.R.string.msg_new_barcode);
        else {
            strElement = obj.getBarcode();
            if (strElement == null || strElement.isEmpty())
                strElement = context.getString(com.elderen.android.tsd.R.string.msg_invalid_barcode);
        }

        if (obj == null)
            viewHolder.tvName.setTextColor(ContextCompat.getColor(context, com.elderen.android.tsd.R.color.error));
        else
            viewHolder.tvName.setTextColor(ContextCompat.getColor(context, com.elderen.android.tsd.R.color.primary_text));

        viewHolder.tvName.setText(strElement);

        return convertView;
    }

    /**
     * Caches the android.R.id.text1 view of an inflated row so that reused rows skip findViewById.
     */
    private static class ViewHolder {
        TextView tvName;

        public ViewHolder(View view) {
            tvName = view.findViewById(android.R.id.text1);
        }
    }

    private static class DropDownViewHolder {
        TextView tvName;

        public DropDownViewHolder(View view) {
            tvName = view.findViewById(android.R.id.text1);
        }
    }
}
