/*
 * Checks that two RedCLSTimeUtil objects created back to back each end up with a formatted date,
 * reading both only after a one-second wait.
 */
package es.lorlavan.paysys.Utils;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RedCLSTimeUtilTest {

    @Test
    public void twoRequestsMadeTogetherEachGetTheirTime() throws InterruptedException {
        RedCLSTimeUtil first = new RedCLSTimeUtil(4);
        RedCLSTimeUtil second = new RedCLSTimeUtil(4);
        // both fetches end first: the time server is not reachable here, so each takes the local clock
        Thread.sleep(1000);
        assertNotNull(timeOf(first));
        assertNotNull(timeOf(second));
    }

    private static String timeOf(RedCLSTimeUtil timeUtil) throws InterruptedException {
        String time = timeUtil.getFormattedDate();
        // Polls at most 100 times, 50 ms apart, so about five more seconds; a date still null
        // after that fails the caller's assertNotNull.
        for (int i = 0; time == null && i < 100; i++) {
            Thread.sleep(50);
            time = timeUtil.getFormattedDate();
        }
        return time;
    }
}
