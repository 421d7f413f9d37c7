// Starts the app under Robolectric, its host here, on a few activity rows: builds
// MainActivity, prints what the records screen shows and saves a screenshot of its window.
// Run it with: mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.dravelor.wristband.ui.Rows;
import com.dravelor.wristband.ui.activity.MainActivity;
import com.dravelor.wristband.ui.le.os.R;
import com.shinobicontrols.charts.ChartView;
import com.shinobicontrols.charts.DateRange;
import com.shinobicontrols.charts.Series;
import com.shinobicontrols.charts.ShinobiChart;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Native graphics mode makes drawing produce real pixels, so the saved screenshot shows the
 * screen's actual content.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Each row holds an hour of the day, a step count and activity minutes.
        int[][] hoursStepsMinutes = { { 7, 1200, 12 }, { 9, 3400, 25 }, { 12, 800, 6 } };
        for (int[] row : hoursStepsMinutes) {
            // The other two values come from the step count: 1200 steps give 1200 × 0.0007 = 0.84
            // and 1200 / 20 = 60, using integer division, and 3400 steps give 2.38 and 170.
            Rows.activity(Rows.at(0, row[0], 0), row[1], row[1] * 0.0007, row[1] / 20, row[2]);
        }

        // setup() takes the activity through create, start and resume, so MainActivity's onCreate
        // adds the records fragment here.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs everything queued on the main looper, including the committed fragment transaction,
        // so the fragment's views exist before they are looked up.
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("Title: " + ((TextView)activity.findViewById(R.id.recordTitleTextView)).getText());
        System.out.println("Date label: " + ((TextView)activity.findViewById(R.id.dateTextView)).getText());
        ShinobiChart chart = ((ChartView)activity.findViewById(R.id.chart)).getShinobiChart();
        // The cast depends on presentChart having set a DateTimeAxis, whose range is a DateRange.
        DateRange range = (DateRange)chart.getXAxis().getCurrentDisplayedRange();
        System.out.println("Chart range: " + range.getMinimum() + " - " + range.getMaximum());
        // presentChart adds two series: the columns first, then the target line.
        for (Series<?> series : chart.getSeries()) {
            System.out.println(series.getClass().getSimpleName() + ": " + series.getPoints());
        }

        // The decor view holds the whole window, and its laid-out size sets the bitmap's size.
        View window = activity.getWindow().getDecorView();
        Bitmap screenshot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(screenshot));
        // The path is relative to the working directory, which is the project root under Maven.
        // The stream is closed even if compress throws.
        try (FileOutputStream out = new FileOutputStream("target/records-screen.png")) {
            // PNG is lossless, so the quality value of 100 has no effect.
            screenshot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/records-screen.png");
    }
}
