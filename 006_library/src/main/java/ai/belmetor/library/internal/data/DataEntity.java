/*
 * Empty abstract base type for data classes in this package.
 */
package ai.belmetor.library.internal.data;

public abstract class DataEntity {

}
