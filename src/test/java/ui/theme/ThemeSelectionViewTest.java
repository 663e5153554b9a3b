package ui.theme;

import static com.welvilin.stopmotionstudio.frameeditor.EditorFixtures.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.welvilin.remotecamera.R;
import com.welvilin.stopmotionstudio.frameeditor.EditorFixtures;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.media.ColorUtils;
import properties.PropertyMap;

/**
 * Title and credits cards: the chooser the editor shows; a card is handed over only with the
 * movie themes purchased.
 */
@RunWith(RobolectricTestRunner.class)
public class ThemeSelectionViewTest {

    @org.junit.After
    public void forgetAssets() throws Exception {
        com.welvilin.stopmotionstudio.frameeditor.EditorFixtures.forgetAssetDir();
    }

    private final List<Bitmap> chosen = new ArrayList<>();

    private static void setPaid(boolean paid) throws Exception {
        Class<?> billing = Class.forName("billing.BillingService");
        Method set = billing.getDeclaredMethod("setPurchased", String.class, boolean.class);
        set.setAccessible(true);
        set.invoke(billing.getMethod("getInstance").invoke(null), "stopmotion_moviethemes", paid);
    }

    @After
    public void tearDown() throws Exception {
        setPaid(false);
    }

    private ThemeSelectionView open(int tab) {
        AppCompatActivity activity = EditorFixtures.activity();
        ThemeSelectionView view = new ThemeSelectionView(activity, null, null, null);
        view.setCAThemeCardChooserViewListener(new ThemeSelectionView.ThemeSelectionListener() {
            public void onThemeSelected(Bitmap background, PropertyMap theme) { chosen.add(background); }
            public void onCancel() { }
        });
        activity.setContentView(view);
        ((TabLayout) view.findViewById(R.id.cathemeselection_tab_layout)).getTabAt(tab).select();
        idle();
        return view;
    }

    private static void tapCard(View view, int position) {
        RecyclerView list = view.findViewById(R.id.themecardchoose_list);
        list.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1280, 720);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        idle();
    }

    @Test
    public void aColorCardGivesItsColorOnceThemesArePurchased() throws Exception {
        setPaid(true);
        ThemeSelectionView view = open(4);
        tapCard(view, 1);
        assertEquals(1, chosen.size());
        assertEquals(Color.parseColor(ColorUtils.getPresetColors().get(1)), chosen.get(0).getPixel(0, 0));
    }

    @Test
    public void withoutThePurchaseACardOpensTheStoreInstead() {
        ThemeSelectionView view = open(4);
        tapCard(view, 1);
        assertTrue(chosen.isEmpty());
    }
}
