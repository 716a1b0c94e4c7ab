/*
 * Checks the effects SDK inside the app's test runner. It checks that the licence leaves effects
 * unavailable after start-up, that image and camera pipelines deliver frames, and that the
 * background chooser drives a camera pipeline's mode and the settings held in `TConfig`. The
 * background test builds an activity, opens a `TTomsk` pipeline and attaches a
 * `SelectBackgroundView` to it. It then clicks the chooser's rows and reads the pipeline's mode
 * and replacement bitmap by reflection. It restores the `TConfig` values it changed at the end,
 * because that singleton is shared with later tests.
 */
package com.BriteTor.Ta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.util.Size;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.BriteTor.Ta.Camera.TTomsk;
import com.BriteTor.Ta.Main2.SharePages.SelectBackgroundView;
import com.BriteTor.Ta.UiComponents.ColorPicker;
import com.selveno.tsvb.Camera;
import com.selveno.tsvb.SDKFactory;
import com.selveno.tsvb.SelveNo;
import com.selveno.tsvb.pipeline.CameraPipeline;
import com.selveno.tsvb.pipeline.ColorCorrectionMode;
import com.selveno.tsvb.pipeline.ImagePipeline;
import com.selveno.tsvb.pipeline.PipelineMode;
import com.selveno.tsvb.pipeline.SegmentationMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/** The effects SDK: the licence refuses at start; behind it, pipelines and the background picker. */
@RunWith(Device.Runner.class)
public class EffectsSdkTest {

    @Test
    public void licenceRefusesAtStart() {
        // TApplication.onCreate has run: the stand-in licence is not ACTIVE, so no effects.
        assertFalse(TConfig.getInstance().isTomskAvailable());
    }

    @Test
    public void pipelinesPassFramesInEveryMode() {
        SDKFactory factory = SelveNo.INSTANCE.createSDKFactory();
        // A 1 x 1 bitmap is passed for both background images, which these modes do not need to
        // look at.
        Bitmap none = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);

        // Image pipeline: every background mode with every colour correction.
        for (PipelineMode mode : PipelineMode.values()) {
            for (ColorCorrectionMode cc : ColorCorrectionMode.values()) {
                AtomicInteger fps = new AtomicInteger();
                List<Bitmap> out = new ArrayList<>();
                ImagePipeline image = factory.createImagePipeline(Device.app(), mode, SegmentationMode.AUTO, cc,
                        none, none, 0, 0.5f, 0, 0.5f, false, fps::set);
                image.setOnFrameAvailableListener((frame, ts) -> out.add(frame));
                image.process(Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
                // The message names the mode and colour correction, so a failure shows which pair
                // of the nested loops failed.
                assertEquals(mode + "/" + cc, 1, out.size());
                assertEquals(64, out.get(0).getWidth());
                assertEquals(48, out.get(0).getHeight());
                assertEquals(1, fps.get());
                image.release();
            }
        }

        // Camera pipeline: frames from the camera reach the listeners once started.
        AtomicInteger fps = new AtomicInteger();
        AtomicInteger frames = new AtomicInteger();
        // A camera pipeline with blur and colour grading on the front camera at 320 x 240.
        CameraPipeline camera = factory.createCameraPipeline(Device.app(), PipelineMode.BLUR, SegmentationMode.AUTO,
                ColorCorrectionMode.COLOR_GRADING_MODE, none, none, 0, 2, 0.5f, 0f, false, fps::set, null,
                new Size(320, 240), Camera.FRONT);
        camera.setOnFrameAvailableListener((frame, ts) -> frames.incrementAndGet());
        camera.startPipeline();
        // Frames arrive from the camera in the background, so the test waits, up to 5 s, for at
        // least three before checking the frame rate.
        Device.waitFor(() -> frames.get() >= 3, 5000);
        assertTrue(fps.get() > 0);
        camera.release();
    }

    /** An activity with the app's theme, hosting the picker and the pipeline. */
    public static class Host extends AppCompatActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            setTheme(R.style.AppTheme);
            super.onCreate(savedInstanceState);
        }
    }

    /** The device's gallery: one photo. */
    public static class Gallery extends ContentProvider {
        /**
         * Static because Robolectric creates the provider itself; the test sets the file before
         * registering it.
         */
        static File photo;

        @Override public boolean onCreate() { return true; }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor c = new MatrixCursor(new String[]{"_id", "_data", "_display_name", "orientation"});
            // One row whose _data column holds the photo's path, so the chooser can show the photo
            // as one entry after the fixed ones.
            c.addRow(new Object[]{1L, photo.getPath(), photo.getName(), 0});
            return c;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            return ParcelFileDescriptor.open(photo, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override public String getType(Uri uri) { return "image/png"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }


    @Test
    public void backgroundSelectionSetsPipelineMode() throws Exception {
        Device.grantAll();
        Gallery.photo = File.createTempFile("photo", ".png");
        try (FileOutputStream os = new FileOutputStream(Gallery.photo)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        // Registered under the "media" authority, which the chooser's gallery query reaches.
        Robolectric.setupContentProvider(Gallery.class, "media");
        Host activity = Robolectric.buildActivity(Host.class).setup().get();

        TTomsk tomsk = new TTomsk(activity);
        tomsk.openTomskPipeline();
        SelectBackgroundView view = new SelectBackgroundView(activity);
        // The chooser works on the same `TTomsk` whose pipeline is read below, so each click can
        // be checked on the pipeline.
        view.setSelectBackgroundTomsk(tomsk, SelectBackgroundView.isCreateTomsk);
        CameraPipeline pipeline = pipelineOf(tomsk);
        assertEquals(PipelineMode.NO_EFFECT, pipeline.getMode());

        RecyclerView photos = view.findViewById(R.id.main_select_background_galleryTabItem_photos);
        // Rows 0 and 1 set no effect and blur, with background modes 0 and 1; row 3 is the gallery
        // photo and sets REPLACE with mode 2 and a bitmap.
        click(photos, 1);   // blur
        assertEquals(PipelineMode.BLUR, pipeline.getMode());
        assertEquals(1, TConfig.getInstance().getSelectBackgroundMode());
        click(photos, 0);   // no effect
        assertEquals(PipelineMode.NO_EFFECT, pipeline.getMode());
        assertEquals(0, TConfig.getInstance().getSelectBackgroundMode());

        click(photos, 3);   // the gallery's photo
        assertEquals(PipelineMode.REPLACE, pipeline.getMode());
        assertEquals(2, TConfig.getInstance().getSelectBackgroundMode());
        assertNotNull(TConfig.getInstance().getSelectBackgroundBitmap());

        // A colour from the picker, applied as the pipeline is (re)opened with mode 2.
        click(photos, 0);
        ColorPicker picker = new ColorPicker(activity);
        // The picker's second colour button stores a colour other than white in `TConfig`.
        picker.findViewById(R.id.color_picker_button2).performClick();
        int colour = TConfig.getInstance().getSelectBackgroundColor();
        assertNotEquals(0xFFFFFFFF, colour);
        // Setting mode 2 directly and calling `changeBackgroundMode` makes the pipeline replace
        // the background with a bitmap filled with the chosen colour; its first pixel is compared.
        TConfig.getInstance().setSelectBackgroundMode(2);
        view.changeBackgroundMode();
        assertEquals(PipelineMode.REPLACE, pipeline.getMode());
        assertEquals(colour, background(pipeline).getPixel(0, 0));
        pipeline.release();
        activity.setContentView(view);
        // Attaching and then replacing the view lets it release the gallery cursor, after which
        // only the three fixed rows remain.
        activity.setContentView(new View(activity)); // the screen lets the chooser go, and the gallery's cursor with it
        assertEquals(3, photos.getAdapter().getItemCount());
        // TConfig outlives the test in this class loader: leave the picker's defaults.
        TConfig.getInstance().setSelectBackgroundMode(0);
        TConfig.getInstance().setSelectBackgroundBitmap(null);
        TConfig.getInstance().setSelectBackgroundColor(-1);
    }

    private static void click(RecyclerView photos, int position) {
        @SuppressWarnings("unchecked")
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = (RecyclerView.Adapter<RecyclerView.ViewHolder>) photos.getAdapter();
        // Builds and binds a holder directly instead of waiting for layout, so the chosen position
        // need not be on screen.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(photos, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        // The fixed rows (0–2) use a view with id `button`, and gallery rows use `photo`; the
        // click goes to that view.
        holder.itemView.findViewById(position < 3 ? R.id.button : R.id.photo).performClick();
    }

    private static CameraPipeline pipelineOf(TTomsk tomsk) throws Exception {
        // The pipeline is a private field of `TTomsk`, read by reflection; the test breaks if it
        // is renamed.
        Field f = TTomsk.class.getDeclaredField("pipeline");
        f.setAccessible(true);
        return (CameraPipeline) f.get(tomsk);
    }

    private static Bitmap background(CameraPipeline pipeline) throws Exception {
        // The background bitmap sits in the pipeline's private `core` object, so two reflective
        // reads are needed.
        Field core = pipeline.getClass().getDeclaredField("core");
        core.setAccessible(true);
        Object c = core.get(pipeline);
        Field bg = c.getClass().getDeclaredField("background");
        bg.setAccessible(true);
        return (Bitmap) bg.get(c);
    }
}
