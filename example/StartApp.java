// Starts the app under Robolectric, its host here, on a few activity and sleep rows: builds
// MainActivity, prints what the records screen shows and saves a screenshot of its window.
// Run it with: mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.dravelor.wristband.database.DatabaseHandler;
import com.dravelor.wristband.ui.activity.MainActivity;
import com.dravelor.wristband.ui.le.os.R;
import com.shinobicontrols.charts.ChartView;
import com.shinobicontrols.charts.DateRange;
import com.shinobicontrols.charts.Series;
import com.shinobicontrols.charts.ShinobiChart;

import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        SQLiteDatabase db = new DatabaseHandler(RuntimeEnvironment.getApplication(), "activity_table", null, 1).getWritableDatabase();
        SimpleDateFormat format = new SimpleDateFormat(DatabaseHandler.SQL_DATEFORMAT);
        Calendar time = Calendar.getInstance();
        int[][] hoursStepsMinutes = { { 7, 1200, 12 }, { 9, 3400, 25 }, { 12, 800, 6 } };
        for (int[] row : hoursStepsMinutes) {
            time.set(Calendar.HOUR_OF_DAY, row[0]);
            ContentValues values = new ContentValues();
            values.put(DatabaseHandler.KEY_TIMESTAMP, time.getTimeInMillis());
            values.put(DatabaseHandler.KEY_DATE, format.format(time.getTime()));
            values.put(DatabaseHandler.KEY_STEPS, row[1]);
            values.put(DatabaseHandler.KEY_DISTANCE, row[1] * 0.0007);
            values.put(DatabaseHandler.KEY_CALORIES, row[1] / 20);
            values.put(DatabaseHandler.KEY_ACTIVITY_MINUTES, row[2]);
            db.insert(DatabaseHandler.TABLE_ACTIVITY, null, values);
        }
        db.close();

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("Title: " + ((TextView)activity.findViewById(R.id.recordTitleTextView)).getText());
        System.out.println("Date label: " + ((TextView)activity.findViewById(R.id.dateTextView)).getText());
        ShinobiChart chart = ((ChartView)activity.findViewById(R.id.chart)).getShinobiChart();
        DateRange range = (DateRange)chart.getXAxis().getCurrentDisplayedRange();
        System.out.println("Chart range: " + range.getMinimum() + " - " + range.getMaximum());
        for (Series<?> series : chart.getSeries()) {
            System.out.println(series.getClass().getSimpleName() + ": " + series.getPoints());
        }

        View window = activity.getWindow().getDecorView();
        Bitmap screenshot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(screenshot));
        try (FileOutputStream out = new FileOutputStream("target/records-screen.png")) {
            screenshot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/records-screen.png");
    }
}
