/*
 * Displays one file's image, taken from the parent under "object": onViewCreated builds a camera
 * icon as a fallback, then either shows that icon directly or has the platform's Picasso instance
 * load the file's "large" URI into iv_image.
 */
package com.elderen.android.tsd.files.shared;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.iconics.IconicsDrawable;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.models.core.OrmFile;
import com.elderen.android.sdk.shared.fragments.OrmFragment;
import com.elderen.android.sdk.shared.helpers.OrmHelper;
import com.elderen.android.sdk.shared.helpers.StringHelper;
import com.elderen.android.tsd.R;

/**
 * Shows the parent's "object" file, an image, in full size.
 */
public class FileImageFragment extends OrmFragment {

    private OrmFile getFile() {
        return getParentValue("object");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_file_image, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        OrmFile file = getFile();
        // The same camera drawable serves as the direct fallback, the loading placeholder and the
        // error image, so a failed download looks like a missing file.
        IconicsDrawable placeholder = new IconicsDrawable(ElderenPlatform.instance().getContext())
                .icon(FontAwesome.Icon.faw_camera)
                .color(ContextCompat.getColor(ElderenPlatform.instance().getContext(), R.color.accent))
                .paddingDp(25)
                .sizeDp(200);
        ImageView ivImage = view.findViewById(R.id.iv_image);
        // A missing file or "large" URI returns before setTitle, so the title stays unchanged.
        if (file == null || file.getUri("large") == null) {
            ivImage.setImageDrawable(placeholder);
            return;
        }
        setTitle(StringHelper.toString(file, R.string.unavailable));
        // stableKey makes Picasso cache under the file's string id instead of the URI.
        ElderenPlatform.instance().getPicasso()
                .load(file.getUri("large"))
                .stableKey(OrmHelper.extractStringId(file))
                .placeholder(placeholder)
                .error(placeholder)
                .into(ivImage);
    }
}
