package ai.belmetor.library

/** Marks the SDK's own activities, which screen and user-step tracking leave out. */
interface _InstabugActivity
