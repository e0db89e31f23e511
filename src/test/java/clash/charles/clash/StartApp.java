package clash.charles.clash;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README): starts the stub backend, launches TabBar with the Main application
 * as the host does, lets the first requests finish, then prints the first screen's texts and writes
 * a screenshot of it.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTest {

    @Test
    public void start() throws Exception {
        launch();
        ListView list = find(R.id.listView);
        waitFor(() -> list.getAdapter().getCount() > 0);
        View decor = tabBar.getWindow().getDecorView();

        System.out.println("=== First screen ===");
        for (String text : texts(decor)) {
            System.out.println(text);
        }
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File out = new File("target/screenshots/start.png").getAbsoluteFile();
        out.getParentFile().mkdirs();
        try (OutputStream os = new FileOutputStream(out)) {
            assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, os));
        }
        System.out.println("=== Screenshot: " + out + " ===");
    }
}
