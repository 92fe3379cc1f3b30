/*
 * Converts between String as source and CharSequence as target; a String already is a
 * CharSequence, so toTarget returns it as is, while toSource calls toString.
 */
package com.apptimize;

public class StringCharSequenceConverter implements Converter<String, CharSequence>
{
  @Override
  public String toSource(final CharSequence charSequence)
  {
    return charSequence.toString();
  }

  @Override
  public CharSequence toTarget(final String s)
  {
    return s;
  }

  @Override
  public Class<String> sourceType()
  {
    return String.class;
  }

  @Override
  public Class<CharSequence> targetType()
  {
    return CharSequence.class;
  }
}
