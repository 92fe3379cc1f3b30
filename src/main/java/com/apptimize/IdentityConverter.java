/*
 * Converter whose source and target share one class: both directions return the argument
 * unchanged, and both type accessors report the class given to the factory.
 */
package com.apptimize;

public class IdentityConverter<T> implements Converter<T, T>
{
  private Class<T> type;

  public static int counter;

  /**
   * Private, so instances come only through of.
   */
  private IdentityConverter(final Class<T> type)
  {
    this.type = type;
  }

  public static <T> IdentityConverter<T> of(Class<T> type)
  {
    return new IdentityConverter<T>(type);
  }

  @Override
  public T toSource(final T t)
  {
    return t;
  }

  @Override
  public T toTarget(final T t)
  {
    return t;
  }

  @Override
  public Class<T> sourceType()
  {
    return type;
  }

  @Override
  public Class<T> targetType()
  {
    return type;
  }
}
