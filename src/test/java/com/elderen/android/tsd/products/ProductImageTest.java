/*
 * Exercises a product's primary image through the product form. The test attaches a new image
 * picked through a gallery intent and confirms that a second pick replaces the first. It then
 * writes the file into the product-images folder, clears the image, selects it again from the
 * product's images, and opens it in the viewer. Robolectric's shadows capture the gallery intent
 * and feed back a result naming a generated PNG file.
 */
package com.elderen.android.tsd.products;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.ImageView;

import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.ProductDao;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.ProductUnitDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProduct;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductUnit;
import com.elderen.android.sdk.core.database.dao.core.FileDao;
import com.elderen.android.sdk.core.models.core.OrmFile;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.tsd.R;
import com.elderen.android.tsd.files.shared.FileImageFragment;
import com.elderen.android.tsd.products.productlist.ProductListFragment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;

import javax.imageio.ImageIO;

/** A product's image: a new one chosen among the device's images, picked again from the product's images, viewed. */
public class ProductImageTest extends ProductScreens {

    @Test
    public void imageIsAttachedSelectedAndShown() throws Exception {
        // Seeds a product with a base unit directly through the DAOs, so the form opens on an
        // existing element.
        ProductUnitDao unitDao = ProjectHelper.instance().getDao(OrmProductUnit.class);
        OrmProductUnit piece = unitDao.newElement();
        piece.setName("шт");
        unitDao.createOrUpdate(piece);
        ProductDao productDao = ProjectHelper.instance().getDao(OrmProduct.class);
        OrmProduct milk = productDao.newElement();
        milk.setName("Молоко");
        milk.setUnit(piece);
        productDao.createOrUpdate(milk);
        Opened list = openList(ProductListFragment.class);
        tapRow(list.activity, "Молоко");
        Opened form = next(list.activity);

        click(form.activity, R.id.bn_primary_image_new);
        Opened fileForm = next(form.activity);
        click(fileForm.activity, R.id.bn_gallery);
        // The gallery button starts an ACTION_GET_CONTENT intent. The test never runs it but
        // answers it through receiveResult with a file Uri.
        Intent pick = shadowOf(fileForm.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // The pictures are sized 8 and 16 pixels so the shown bitmap's width tells them apart.
        File chosen = picture(8);
        shadowOf(fileForm.activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(chosen)));
        assertEquals(8, shown(fileForm.activity).getWidth());
        // A second picture for the same file is shown, not the first one kept in the cache.
        chosen = picture(16);
        shadowOf(fileForm.activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(chosen)));
        assertEquals(16, shown(fileForm.activity).getWidth());
        type(fileForm.activity, R.id.et_name, "Пакет");
        menu(fileForm.activity, R.id.action_make_writed_and_exit);
        giveBack(form, fileForm);
        // The form is written so the product references the new file before the database checks
        // below.
        menu(form.activity, R.id.action_make_writed);

        FileDao fileDao = ProjectHelper.instance().getDao(OrmFile.class);
        OrmFile image = productDao.queryForId(milk.getId()).getPrimaryImage();
        // The product's reference is re-read through the file DAO to load the file's own fields.
        image = fileDao.queryForId(image.getId());
        assertEquals("Пакет", image.getName());
        assertEquals(fileDao.getPredefined("ProductImages"), image.getParent());
        // The "large" Uri must point inside the app's files directory. Its length must match the
        // last picture chosen, the 16-pixel one, not the first.
        File stored = new File(Uri.parse(image.getUri("large")).getPath());
        assertTrue(stored.getPath().startsWith(RuntimeEnvironment.getApplication().getFilesDir().getPath()));
        assertEquals(chosen.length(), stored.length());

        click(form.activity, R.id.bn_primary_image_clear);
        click(form.activity, R.id.bn_primary_image_select);
        // The cleared image is a change: the product is written before its images are listed.
        dialogButton(android.content.DialogInterface.BUTTON_POSITIVE);
        // Confirming the dialog wrote the cleared reference, so the stored product has no primary
        // image while the images list is open.
        assertEquals(null, productDao.queryForId(milk.getId()).getPrimaryImage());
        Opened images = next(form.activity);
        assertEquals(List.of("Пакет"), rows(images.activity));
        tapRow(images.activity, "Пакет");
        giveBack(form, images);
        menu(form.activity, R.id.action_make_writed);
        // Choosing "Пакет" from the list and writing the form stores the same file again.
        assertEquals(image, productDao.queryForId(milk.getId()).getPrimaryImage());

        // A click on the image opens a viewer hosting FileImageFragment, titled with the file's
        // name.
        click(form.activity, R.id.iv_primary_image);
        Opened viewer = next(form.activity);
        assertTrue(hosted(viewer.activity) instanceof FileImageFragment);
        assertEquals("Пакет", ((androidx.appcompat.app.AppCompatActivity) viewer.activity).getSupportActionBar().getTitle().toString());
    }

    /**
     * Writes a black size-by-size RGB PNG to a new temporary file.
     */
    private static File picture(int size) throws Exception {
        File file = File.createTempFile("milk", ".png");
        ImageIO.write(new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB), "png", file);
        return file;
    }

    /** The bitmap that the form's image view shows once the picture has loaded. */
    private static Bitmap shown(Activity form) throws Exception {
        ImageView image = form.findViewById(R.id.iv_image);
        // Polls up to 200 times with 50 ms sleeps, about ten seconds, calling settle each round so
        // the asynchronous load can finish. If no bitmap appears, the cast or getBitmap below
        // throws and fails the test.
        for (int i = 0; i < 200 && !(image.getDrawable() instanceof BitmapDrawable); i++) {
            Thread.sleep(50);
            settle();
        }
        return ((BitmapDrawable) image.getDrawable()).getBitmap();
    }
}
