package androidx.databinding;

/**
 * The app-level mapper that DataBindingUtil instantiates, which the data-binding compiler
 * generates. It merges the app's mapper, which in turn collects the base adapters' mapper.
 */
public class DataBinderMapperImpl extends MergedDataBinderMapper {
  DataBinderMapperImpl() {
    addMapper(new com.normerex.tacticalnavigation.DataBinderMapperImpl());
  }
}
