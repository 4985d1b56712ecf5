/*
 * Stand-in for the phone's IR emitter, a device: a Robolectric shadow of ConsumerIrManager,
 * registered in robolectric.properties. The system property alpharemote.emitter sets whether
 * there is an emitter and its carrier range: "none", or "MIN-MAX" in Hz (default 30000-60000).
 * Each transmit is printed and kept in TRANSMITS as "FREQUENCY [PATTERN]".
 */
package lanrifen.alpharemote;

import android.content.Context;
import android.hardware.ConsumerIrManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@Implements(ConsumerIrManager.class)
public class ShadowConsumerIrManager {

    public static final List<String> TRANSMITS = new ArrayList<>();

    @RealObject
    private ConsumerIrManager realManager;

    @Implementation
    protected void __constructor__(Context context) {
        // No system service is looked up.
    }

    private static String setting() {
        return System.getProperty("alpharemote.emitter", "30000-60000");
    }

    @Implementation
    protected boolean hasIrEmitter() {
        return !setting().equals("none");
    }

    @Implementation
    protected ConsumerIrManager.CarrierFrequencyRange[] getCarrierFrequencies() {
        String[] range = setting().split("-");
        return new ConsumerIrManager.CarrierFrequencyRange[] {
                realManager.new CarrierFrequencyRange(Integer.parseInt(range[0]), Integer.parseInt(range[1]))};
    }

    /**
     * Unlike the framework, nothing is emitted; the call is only printed and recorded.
     */
    @Implementation
    protected void transmit(int carrierFrequency, int[] pattern) {
        String transmit = carrierFrequency + " " + Arrays.toString(pattern);
        System.out.println("transmit " + transmit);
        TRANSMITS.add(transmit);
    }
}
