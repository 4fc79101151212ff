package com.talridex.usbaudioplayerprotrial;

import org.junit.After;

/** What every test class shares: at each test's end its app ends, as on the phone (Phone.end). */
public abstract class OnThePhone {
    @After
    public void endTheApp() {
        Phone.end();
    }
}
