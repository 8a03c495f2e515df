// Stand-in for the maker's SDK: the DAO of a document (write, post, unpost).
package com.elderen.android.sdk.core.database.dao.core;

import com.elderen.android.sdk.core.models.core.OrmDocument;
import com.j256.ormlite.support.ConnectionSource;

import org.joda.time.DateTime;

import java.sql.SQLException;

public class DocumentDao<T extends OrmDocument> extends ModelDao<T> {

    public enum PostMode {
        WRITE, POST, UNPOST
    }

    public DocumentDao(Class<T> dataClass) throws SQLException {
        super(dataClass);
    }

    public DocumentDao(ConnectionSource connectionSource, Class<T> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    /** Writes the document; POST marks it posted now, UNPOST takes the mark away. */
    public void makePosted(T document, PostMode mode) throws Exception {
        if (mode == PostMode.POST) {
            document.setPosted(true);
            document.setPostedAt(DateTime.now());
        } else if (mode == PostMode.UNPOST) {
            document.setPosted(false);
            document.setPostedAt(null);
        }
        createOrUpdate(document);
    }
}
