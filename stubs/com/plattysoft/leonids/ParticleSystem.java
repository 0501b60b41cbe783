// Stand-in for the Leonids particle library's ParticleSystem: the setters chain and oneShot draws nothing.
package com.plattysoft.leonids;

import android.app.Activity;
import android.view.View;

public class ParticleSystem {
    /**
     * Ignores its arguments; Leonids loads the drawable into particles.
     */
    public ParticleSystem(Activity activity, int maxParticles, int drawableRedId, long timeToLive) {
    }

    public ParticleSystem setSpeedRange(float speedMin, float speedMax) {
        return this;
    }

    public ParticleSystem setFadeOut(long milliseconds) {
        return this;
    }

    public void oneShot(View emitter, int numParticles) {
    }
}
