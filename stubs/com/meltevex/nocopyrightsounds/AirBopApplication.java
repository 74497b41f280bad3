// Stand-in for the push-messaging SDK's Application base class: a plain Application that
// receives no messages.
package com.meltevex.nocopyrightsounds;

import android.app.Application;

public class AirBopApplication extends Application
{
}
