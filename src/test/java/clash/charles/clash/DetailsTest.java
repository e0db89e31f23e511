package clash.charles.clash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import org.junit.Test;

public class DetailsTest extends AppTest {

    @Test
    public void detailsShowTheHeaderAndARowOfEveryType() {
        ClashDetails details = openClash(0);
        ListView list = list();
        System.out.println(texts(details.getView()));
    }
}
