/*
 * Maps an integer over-air version type to a shared handler: 0 returns
 * CodePushVersionHandler.INSTANCE and 1 returns ExpoVersionHandler.INSTANCE. The boxed Integer
 * overload required by ParameterizedFactory unboxes its argument and delegates to the int
 * overload.
 */
package ai.belmetor.library.util.overairversion;

import ai.belmetor.library.factory.ParameterizedFactory;

public final class OverAirVersionFactory implements ParameterizedFactory<Integer, OverAirVersionHandler> {
    public OverAirVersionHandler create(final int overAirVersionType) {
        switch (overAirVersionType) {
            case 0:
                return CodePushVersionHandler.INSTANCE;
            case 1:
                return ExpoVersionHandler.INSTANCE;
            default:
                // Any other value, such as 2 or -1, ends up here.
                throw new IllegalArgumentException(
                        "Unknown OverAirVersionType: "
                                + overAirVersionType);
        }
    }

    @Override
    public OverAirVersionHandler create(Integer overAirVersionType) {
        // A null argument throws.
        return create(overAirVersionType.intValue());
    }
}
