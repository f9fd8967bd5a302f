package ru.albeno.mtrade;

import android.content.Context;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.ArrayList;

/** Runs an exchange with the office in the background, as a push message asks. */
public class MyWorker extends Worker {
    public MyWorker(Context context, WorkerParameters parameters) {
        super(context, parameters);
    }

    @Override public Result doWork() {
        return EviExchange.run(getApplicationContext(), new ArrayList<String>()) ? Result.success() : Result.failure();
    }
}
