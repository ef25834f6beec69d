/*
 * Wraps one MitenoEnroll.enrollPIN call as an ApiTask, sending the activation code and the PIN
 * list and delivering the result to the callback.
 */
package app.miteno.task;

import android.content.Context;

import fi.cyravan.alaudacore.api.ActivationCode;
import fi.cyravan.alaudacore.api.MitenoCallback;
import fi.cyravan.alaudacore.api.MitenoEnroll;
import fi.cyravan.alaudacore.api.MitenoException;
import fi.cyravan.alaudacore.api.EnrollSrp6Result;
import fi.cyravan.alaudacore.api.NetworkException;
import fi.cyravan.alaudacore.api.PIN;

import java.util.List;

/**
 * Enrolls the given PINs against the activation code through MitenoEnroll.enrollPIN. The result
 * type is EnrollSrp6Result. The list is passed on as given.
 */
public class EnrollPinTask extends ApiTask<EnrollSrp6Result> {
    private final ActivationCode activationCode;
    private final List<PIN> pins;


    public EnrollPinTask(MitenoCallback<EnrollSrp6Result> callback, Context context,
                         ActivationCode activationCode, List<PIN> pins) {
        super(callback, context);
        this.activationCode = activationCode;
        // Only the reference is stored. Changes the caller makes to the list before the task runs
        // are seen by enrollPIN.
        this.pins = pins;
    }

    @Override
    protected TaskResult<EnrollSrp6Result> performRequest() throws MitenoException, NetworkException {
        // A MitenoException or NetworkException thrown here is kept as it is and routed to the
        // matching callback method.
        EnrollSrp6Result result = new MitenoEnroll(contextRef.get()).enrollPIN(activationCode, pins);
        return new TaskResult<>(result);
    }
}
