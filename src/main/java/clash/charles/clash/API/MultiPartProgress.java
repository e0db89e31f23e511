/*
 * Callback for reporting upload progress as bytes sent and percent.
 */
package clash.charles.clash.API;

public class MultiPartProgress {

    public interface MultipartProgressListener {

        public void transferred(long num, int prog);

    }

}
