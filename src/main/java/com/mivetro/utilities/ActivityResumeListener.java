package com.mivetro.utilities;

/**
 * Told when an activity of the application resumes.
 */
public interface ActivityResumeListener {
    void resume();
}
