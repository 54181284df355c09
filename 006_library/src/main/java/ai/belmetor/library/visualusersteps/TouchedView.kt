package ai.belmetor.library.visualusersteps

/** What a repro step shows of the view the user touched: its label, or null when it has none or is private. */
class TouchedView(val label: String?)
