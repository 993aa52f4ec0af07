// The app's merged data binding mapper: the equivalent of the class the data binding compiler
// generates for the application module. DataBindingUtil (stand-in in stubs/main/java) creates it by
// this name, as the real runtime does.
package androidx.databinding;

/**
 * Merges the app's own mapper with the mappers it depends on (the base adapters library's).
 */
public class DataBinderMapperImpl extends MergedDataBinderMapper {
  /**
   * The constructor is package-private, so only code in androidx.databinding can create this
   * mapper, as DataBindingUtil does by name.
   */
  DataBinderMapperImpl() {
    addMapper(new org.valneren.remember_me.DataBinderMapperImpl());
  }
}
