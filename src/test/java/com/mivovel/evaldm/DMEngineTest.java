/*
 * Checks two parts of the engine through DMEngineInterface's static calls. The first is protocol
 * building, where each machine gets alternating effort and rest stages ramping across a METs
 * target. The second is the fitness scale, where a patient's percentile and a METs value convert
 * back and forth. The protocol helper asserts the shape that every generated protocol must have
 * before the tests read machine-specific fields, and each test builds its own Evaluation and
 * Patient, so no state is shared.
 */
package com.mivovel.evaldm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mivovel.dmengine.DMEngineInterface;
import com.mivovel.evaldm.models.Activity;
import com.mivovel.evaldm.models.Equipment;
import com.mivovel.evaldm.models.Evaluation;
import com.mivovel.evaldm.models.Patient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The engine's rules a test rests on: protocol shapes and the METs / percentile scale. */
@RunWith(RobolectricTestRunner.class)
public class DMEngineTest {

    /**
     * Birth date and the 70 kg weight are fixed, so gender and the estimation method string such
     * as "sporty 3" are the only inputs that differ between compared calls.
     */
    private static Patient patient(String gender, String fitness) {
        Patient patient = new Patient();
        patient.setGender(gender);
        patient.setDateOfBirth("1980-5-12");
        patient.setWeight(70);
        patient.setEstimationMethode(fitness);
        return patient;
    }

    /**
     * Targets 9 METs for 70 kg on the given equipment; callers pass -1 for whichever of speed and
     * incline is not held, and 6 or 5 for the held one.
     */
    private static List<Activity> protocol(Equipment equipment, float fixedSpeed, float fixedIncline) {
        Evaluation evaluation = new Evaluation();
        DMEngineInterface.buildProtocol(evaluation, 9f, 70f, equipment, fixedSpeed, fixedIncline);
        List<Activity> stages = evaluation.getProtocols();
        // An odd count of at least three puts effort stages at both ends with one rest between
        // each pair, e.g. effort, rest, effort.
        assertTrue(stages.size() >= 3 && stages.size() % 2 == 1);
        for (int i = 0; i < stages.size(); i++) {
            // Even positions must be effort stages and odd positions rest stages: the parity of i
            // is compared with whether the kind is rest_activity.
            assertEquals(i % 2 == 1, "rest_activity".equals(stages.get(i).getKind()));
            assertTrue(stages.get(i).getMETs() > 0);
        }
        // The ramp must bracket the 9 METs target, with the first stage below it and the last
        // above it.
        assertTrue(stages.get(0).getMETs() < 9f && stages.get(stages.size() - 1).getMETs() > 9f);
        return stages;
    }

    @Test
    public void protocolsRampEachMachinesOwnLoad() {
        // With a power accuracy of 10, the rower's first stage power must be a multiple of 10,
        // which the modulo checks.
        Equipment rower = new Equipment();
        rower.setKind("rower");
        rower.setPowerAccuracy(10);
        Activity first = protocol(rower, -1, -1).get(0);
        assertEquals("rower_activity", first.getKind());
        assertEquals(0, first.getPower() % 10);

        // The maximal speed 12 and incline 15 cap the free value: holding speed at 6, the ramp
        // rises by incline up to 15; holding incline at 5, it rises by speed up to 12.
        Equipment treadmill = new Equipment();
        treadmill.setKind("treadmill");
        treadmill.setMaximalSpeed(12);
        treadmill.setMaximalIncline(15);
        List<Activity> heldSpeed = protocol(treadmill, 6, -1);
        assertEquals(6f, heldSpeed.get(0).getSpeed(), 0.01);
        assertEquals(6f, heldSpeed.get(heldSpeed.size() - 1).getSpeed(), 0.01);
        assertTrue(heldSpeed.get(heldSpeed.size() - 1).getIncline() <= 15);
        List<Activity> heldIncline = protocol(treadmill, -1, 5);
        assertEquals(5f, heldIncline.get(heldIncline.size() - 1).getIncline(), 0.01);
        assertTrue(heldIncline.get(heldIncline.size() - 1).getSpeed() <= 12);

        Equipment step = new Equipment();
        step.setKind("step");
        step.setHeight1(15);
        step.setHeight2(25);
        step.setHeight3(35);
        // Each step effort stage must use one of the three configured heights and a positive
        // cadence; rest stages are skipped.
        for (Activity stage : protocol(step, -1, -1)) {
            if (!"rest_activity".equals(stage.getKind())) {
                assertEquals("step_activity", stage.getKind());
                assertTrue(step.getHeightList().contains(stage.getHeight()));
                assertTrue(stage.getCadence() > 0);
            }
        }
    }

    @Test
    public void metsAndPercentileAreEachOthersInverse() {
        Patient woman = patient("female", "sporty 3");
        Patient man = patient("male", "sporty 3");
        float percentile = DMEngineInterface.estimatePercentile(woman);
        assertTrue(percentile > DMEngineInterface.estimatePercentile(patient("female", "sedentary 3")));
        // For the same percentile a woman's METs must be lower than a man's, so the conversion
        // depends on gender.
        float mets = DMEngineInterface.capaAerobie_GetMet(percentile, woman);
        assertTrue(mets < DMEngineInterface.capaAerobie_GetMet(percentile, man));
        // Converting the METs back must return the starting percentile within half a point, which
        // is what makes the two calls inverses.
        assertEquals(percentile, DMEngineInterface.capaAerobie_GetPercentile(mets, woman).percentile, 0.5);
        assertTrue(DMEngineInterface.capaAerobie_GetHealthMET(woman) > 0);
    }
}
