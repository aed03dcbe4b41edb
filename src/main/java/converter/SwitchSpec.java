/*
 * Describes a switching-regulator chip by its limits, parsed from text entries of the form
 * name=key:value;key:value, and finds, loads, saves and removes such entries. Entries come from
 * built-in tables chosen by file name and from a user file of the same name in the app storage
 * folder. load prefers the user file, while findParts lists built-in matches before user ones.
 * parseFields fills a caller-owned map that it clears for each entry, parseEntry turns that map
 * into numbers for the validating constructor, and describe renders the raw text for lists.
 * saveEntry and removeEntry rewrite the user file by renaming it to a .bak sibling and copying it
 * back line by line, and findParts restores from that .bak when the main file is gone.
 */
package converter;

import com.garsavio.circuitcalculator.R;
import com.garsavio.circuitcalculator.TheApp;
import model.CalcException;
import model.UnitFormatter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.util.AbstractCollection;
import java.util.HashMap;
import java.util.LinkedHashSet;

/**
 * Instances exist only after the constructor's checks pass. Every field but vd is final, and the
 * derived values (switchDrop, and the sign of invVfb and invIb) are fixed at construction.
 */
public final class SwitchSpec implements Serializable
  {
  public final double  minVin;
  public final double  maxVin;
  public final double  minFosc;
  public final double  maxFosc;
  public final double  rSwitch;
  public final double  iSwitch;
  public final double  vSwitch;
  public final double  vSwitchNeg;
  /**
   * Voltage drop across the switch at full rated current, rSwitch times iSwitch; e.g. 0.38Ω × 1.5A
   * gives 0.57V.
   */
  final double         switchDrop;
  public final double  onTime;
  public final double  offTime;
  public final double  vfb;
  public final double  ib;
  /**
   * Never positive after construction, whatever sign the entry used.
   */
  public final double  invVfb;
  public final double  invIb;
  public final double  ven;
  public final double  vShutdown;
  public final double  enableGap;
  public final double  ren2;
  public final double  rtK;
  public final double  rtP;
  public final double  rtM;
  public final double  efficiency;
  /**
   * The only mutable field, so it can be changed after construction; no check bounds it.
   */
  public       double  vd;
  public final double  thermalR;
  final        String  name;
  /**
   * Holds the whole source line as passed by parseEntry, including the name= prefix.
   */
  final        String  spec;

  // Fields separated by ';', each field "key:value" separated by ':'
  // Format: minF:f_min;maxF:f_max;minVin:Vin_min;maxVin:Vin_max;swI:Iswitch;swR:Rswitch;swV:Vswitch;OnTime:Ton-min;OffTime:Toff-min;
  //   [swVe:-Vswitch;][Vfb:Vfb;][Ib:Ib;][invVfb:-Vfb;][invIb:-Ib;][Ven:Ven;][Vsh:Vshtdn;][gapVen:Vgap;]
  //   [Ren2:R2;][RtK:K;][RtP:P;][RtM:M;]
  //   [N:efficiency;][Vd:diode_drop;][Tr:thermal_R;]
  // -Vswitch: Negative Voltage on switch, if it is limited
  public SwitchSpec(final String name, final String spec, final double minVin,final double maxVin, final double minFosc, final double maxFosc,
      final double rSwitch, final double iSwitch, final double vSwitch, final double vSwitchNeg,
      final double onTime, final double offTime, final double vfb, final double ib,
      final double invVfb, final double invIb,
      final double ven, final double vShutdown, final double enableGap, final double ren2,
      final double rtK, final double rtP, final double rtM,
      final double efficiency, final double vd, final double thermalR) throws CalcException
    {
    // Validate parameters
    if (spec == null || spec.isEmpty())
      {
      // spec is only checked for presence here; the numbers arrive already converted by
      // parseEntry.
      throw new CalcException("No parameters");
      }
    // Voltage comparisons use magnitudes, so parts described with negative voltages pass the same
    // rules. E.g. minVin 3V, ven 1.2V, vShutdown 0.4V and no gap give 1.2 < 3, 1.2 ≥ 0.4 and 1.2 ≤
    // 3, so all three enable checks pass.
    if (Math.abs(maxVin) < Math.abs(minVin))
      {
      throw new CalcException("|Vin.max| < |Vin.min|");
      }
    if (Math.abs(ven) >= Math.abs(minVin))
      {
      throw new CalcException("|Ven| >= |Vin.min|");
      }
    if (Math.abs(ven) < Math.abs(vShutdown))
      {
      throw new CalcException("|Ven| < |Vshtdn|");
      }
    // The enable threshold plus its gap must still fit within the minimum input. A missing gapVen
    // parses as 0, and then this reduces to |Ven| ≤ |Vin.min|, which the earlier strict check
    // already implies.
    if (Math.abs(ven + enableGap) > Math.abs(minVin))
      {
      throw new CalcException("|Ven + gap| > |Vin.min|");
      }
    if (minFosc > maxFosc)
      {
      throw new CalcException("Fosc.min > Fosc.max");
      }
    // An adjustable frequency range needs a non-zero RtK. A fixed-frequency part, with minF equal
    // to maxF, may omit RtK, which then parses as 0.
    if (minFosc != maxFosc && rtK == 0)
      {
      throw new CalcException("minFosc != maxFosc && rtK = 0");
      }
    if (rSwitch < 0)
      {
      throw new CalcException("Rswitch < 0");
      }
    // The range 0 to 50 inclusive is accepted, and a missing swR parses as 0 and passes.
    if (rSwitch > 50)
      {
      throw new CalcException("Rswitch > 50");
      }
    if (iSwitch <= 0)
      {
      throw new CalcException("Iswitch = 0");
      }
    // The switch voltage rating must exceed the minimum input in magnitude; only swV is checked
    // here, never swVe.
    if (Math.abs(vSwitch) <= Math.abs(minVin))
      {
      throw new CalcException("|Vswitch| <= |Vin.min|");
      }
    if (onTime <= 0)
      {
      throw new CalcException("On-Time = 0");
      }
    if (offTime <= 0)
      {
      throw new CalcException("Off-Time = 0");
      }
    // Only an upper bound applies, so a missing N field, which parses as 0, is accepted.
    if (efficiency > 1)
      {
      throw new CalcException("Efficiency > 1");
      }
    if (thermalR > 500)
      {
      throw new CalcException("TermalR > 500");
      }
    this.name = name;
    this.spec = spec;
    this.minVin = minVin;
    this.maxVin = maxVin;
    this.minFosc = minFosc;
    this.maxFosc = maxFosc;
    this.rSwitch = rSwitch;
    this.iSwitch = iSwitch;
    this.vSwitch = vSwitch;
    this.vSwitchNeg = vSwitchNeg;
    // Derived once here, so a different rSwitch or iSwitch needs a new instance.
    this.switchDrop = rSwitch * iSwitch;
    this.onTime = onTime;
    this.offTime = offTime;
    this.vfb = vfb;
    this.ib = ib;
    // Folds either sign to non-positive: 0.788 and -0.788 both store -0.788, and 0 stays 0.
    this.invVfb = !(invVfb <= 0) ? -invVfb : invVfb;
    this.invIb = !(invIb <= 0) ? -invIb : invIb;
    this.ven = ven;
    this.vShutdown = vShutdown;
    this.enableGap = enableGap;
    this.ren2 = ren2;
    this.rtK = rtK;
    this.rtP = rtP;
    this.rtM = rtM;
    this.efficiency = efficiency;
    this.vd = vd;
    this.thermalR = thermalR;
    }


  /**
   * Returns descriptions for the given file name: built-in rows first when builtIn is set, then
   * user-file rows. A maxCurrent of zero or less disables numeric filtering. Otherwise a part
   * needs vin within its minVin..maxVin, swI within minCurrent..maxCurrent, and a switch rating of
   * at least minSwitchV. Rows whose numbers or describe fields fail are skipped silently.
   */
  public static String[] findParts(final String fileName, final boolean builtIn, final boolean invVfb,final double vin, final double vfb, final double minCurrent, final double maxCurrent, final double minSwitchV)
    {
    // Zeta parts are rated by the magnitude of their negative switch voltage, and their
    // descriptions also show swVe.
    final boolean zeta = "buck_zeta_sw.txt".equals(fileName);
    // Insertion order keeps built-in rows ahead of file rows, and a description found twice
    // appears only once.
    final AbstractCollection<String> result = new LinkedHashSet<>();
    // One map serves every row. parseFields clears it before filling, and a row it rejects leaves
    // the map untouched but is skipped.
    final HashMap<String, String> fields = new HashMap<>(22);

    if (builtIn)
      {
      for (final String entry : tableFor(fileName))
        {
        final int eq = entry.indexOf("=");

        if (eq <= 0)
          {
          continue;
          }

        final String partName = entry.substring(0, eq);

        if (!parseFields(entry, eq + 1, fields))
          {
          continue;
          }

        // When invVfb is requested the row must carry invVfb, otherwise it must carry Vfb. E.g. a
        // row with invVfb but no Vfb is skipped when invVfb is false.
        final String partVfb = fields.get(invVfb ? "invVfb" : "Vfb");

        if (partVfb == null || partVfb.isEmpty() || "0".equals(partVfb))
          {
          continue;
          }

        try
          {
          if (maxCurrent <= 0)
            {
            result.add(describe(partName, fields, zeta));
            }
          else
            {
            final double partMinVin = parseNumber(fields.get("minVin"));
            final double partMaxVin = parseNumber(fields.get("maxVin"));
            final double partCurrent = parseNumber(fields.get("swI"));
            // Negating swVe turns -60V into 60V, so the same ≥ minSwitchV test works. A missing
            // swVe becomes 0 and passes only when minSwitchV ≤ 0.
            final double partSwitchV = zeta ? -parseNumber(fields.get("swVe")) : parseNumber(fields.get("swV"));
            final double partVfbValue = parseNumber(fields.get("Vfb"));
            // Built-in rows also need a Vfb no higher than the requested vfb. A missing Vfb,
            // possible only when invVfb is requested, parses as 0 and passes whenever vfb ≥ 0.
            if (vin >= partMinVin && vin <= partMaxVin && partCurrent >= minCurrent && partCurrent <= maxCurrent && partSwitchV >= minSwitchV && partVfbValue <= vfb)
              {
              result.add(describe(partName, fields, zeta));
              }
            }
          }
        catch (final Exception exception)
          {
          // Skip invalid entries
          }
        }
      }

    // When the user file is missing or unreadable but a .bak under 1 MiB exists, the .bak is
    // copied back first. This way a file left only as .bak by saveEntry or removeEntry is read
    // again. Copy errors are ignored, and the file is read below only if it became usable.
    final File storage = new File(TheApp.storageDir(), fileName);
    if (!storage.isFile() || !storage.canRead())
      {
      final File backup = new File(storage.getAbsolutePath() + ".bak");
      if (backup.isFile() && backup.canRead() && backup.length() < 1024 * 1024)
        {
        try
          {
          copyFile(backup, storage);
          }
        catch (final IOException exception)
          {
          }
        }
      }
    // Files of 1 MiB (1048576 bytes) or more are ignored. A read error ends the loop silently and
    // keeps the rows already collected.
    if (storage.isFile() && storage.canRead() && storage.length() < 1024 * 1024)
      {
      try (final BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(storage), "UTF-8")))
        {
        String line;
        while ((line = r.readLine()) != null)
          {
          // Blank lines and lines starting with # are skipped, and a line needs a non-empty name
          // before its first =.
          if (line.length() <= 0 || line.charAt(0) == '#')
            {
            continue;
            }
          final int eq = line.indexOf("=");

          if (eq <= 0)
            {
            continue;
            }

          final String name = line.substring(0, eq);

          if (!parseFields(line, eq + 1, fields))
            {
            continue;
            }

          final String partVfb = fields.get("invVfb");

          // User rows are screened for invVfb only when it is requested. When it is not, rows are
          // kept whether or not they carry Vfb, unlike the built-in path.
          if (invVfb && (partVfb == null || "0".equals(partVfb)))
            {
            continue;
            }

          try
            {
            if (maxCurrent <= 0)
              {
              result.add(describe(name, fields, zeta));
              continue;
              }

            final double partMinVin = parseNumber(fields.get("minVin"));
            final double partMaxVin = parseNumber(fields.get("maxVin"));
            final double partCurrent = parseNumber(fields.get("swI"));
            final double partSwitchV = zeta ? -parseNumber(fields.get("swVe")) : parseNumber(fields.get("swV"));

            // Unlike the built-in path, user rows get no Vfb comparison.
            if (vin >= partMinVin && vin <= partMaxVin && partCurrent >= minCurrent && partCurrent <= maxCurrent && partSwitchV >= minSwitchV)
              {
              result.add(describe(name, fields, zeta));
              }
            }
          catch (Exception exception)
            {
            // Skip invalid entries
            }
          }
        }
      catch (final Exception exception)
        {
        }
      }
    return result.toArray(new String[0]);
    }


  /**
   * Returns the text before the first space, or the whole string if there is none. E.g. "P/SO8
   * (3V…26V, 1.5A 26V 0.38Ω, 1.5MHz)" yields "P/SO8", because describe puts a space right after
   * the name.
   */
  static String firstToken(final String partNumber)
    {
    final int space = partNumber.indexOf(' ');
    return space < 0 ? partNumber : partNumber.substring(0, space);
    }


  /**
   * An unknown file name gives an empty table, so the callers' loops run zero times and only the
   * user file counts.
   */
  private static String[] tableFor(final String fileName)
    {
    switch (fileName)
      {
      case "buck_sw.txt":
      return buckTable;
      case "buck_zeta_sw.txt":
      return buckZetaTable;
      case "boost_sw.txt":
      return boostTable;
      case "boost_sepic_sw.txt":
      return boostSepicTable;
      default:
      return new String[0];
      }
    }


  /**
   * Builds the description from the raw field text, not from parsed numbers. The order is name,
   * input range, current, voltage, resistance, swVe for zeta, then frequency; e.g. fields minVin
   * 3V, maxVin 26V, swI 1.5A, swV 26V, swR 0.38Ω, minF and maxF 1.5MHz give "P (3V…26V, 1.5A 26V
   * 0.38Ω, 1.5MHz)". Any missing field among these throws NumberFormatException.
   */
  private static String describe(final String name, final HashMap<String, String> fields, final boolean zeta)
    {
    String description = name + " (" + requireValue(fields, "minVin") + "\u2026" + requireValue(fields, "maxVin") + ", " + requireValue(fields, "swI") + " " + requireValue(fields, "swV") + " " + requireValue(fields, "swR");
    if (zeta)
      {
      description += " " + requireValue(fields, "swVe");
      }
    description += ", ";
    final String minF = requireValue(fields, "minF");
    final String maxF = requireValue(fields, "maxF");
    // The frequency collapses to one value only when both texts match exactly, so 125kHz and
    // 0.125MHz would still show as a range.
    if (minF.equals(maxF))
      {
      description += minF + ")";
      }
    else
      {
      description += minF + "\u2026" + maxF + ")";
      }
    return description;
    }


  /**
   * Throwing NumberFormatException with the key as its message lets the catch blocks in findParts
   * skip the row.
   */
  private static String requireValue(HashMap<String, String> fields, final String key)
    {
    final String value = fields.get(key);
    if (value == null || value.isEmpty())
      {
      throw new NumberFormatException(key);
      }
    return value;
    }


  /**
   * Returns null when the entry has fewer than ten ;-separated pieces. Every other failure, from
   * number parsing or a constructor check, is rethrown as CalcException with the original message.
   * Optional fields absent from the map parse as 0.
   */
  private static SwitchSpec parseEntry(final String name, final String data, final int start, final HashMap<String, String> fields) throws CalcException
    {
    try
      {
      if (!parseFields(data, start, fields))
        {
        return null;
        }

      final double minVin = parseNumber(fields.get("minVin"));
      final double maxVin = parseNumber(fields.get("maxVin"));
      final double minIn = parseNumber(fields.get("minF"));
      final double maxIn = parseNumber(fields.get("maxF"));
      final double rSw = parseNumber(fields.get("swR"));
      final double iSw = parseNumber(fields.get("swI"));
      final double vSw = parseNumber(fields.get("swV"));
      final double vSwNeg = parseNumber(fields.get("swVe"));
      final double onTime = parseNumber(fields.get("OnTime"));
      final double offTime = parseNumber(fields.get("OffTime"));
      final double vfb = parseNumber(fields.get("Vfb"));
      final double ib = parseNumber(fields.get("Ib"));
      final double invVfb = parseNumber(fields.get("invVfb"));
      final double invIb = parseNumber(fields.get("invIb"));
      final double ven = parseNumber(fields.get("Ven"));
      final double vShtdn = parseNumber(fields.get("Vsh"));
      final double enGap = parseNumber(fields.get("gapVen"));
      final double ren2 = parseNumber(fields.get("Ren2"));
      final double rtK = parseNumber(fields.get("RtK"));
      final double rtP = parseNumber(fields.get("RtP"));
      final double rtM = parseNumber(fields.get("RtM"));
      final double efficiency = parseNumber(fields.get("N"));
      final double vd = parseNumber(fields.get("Vd"));
      final double tr = parseNumber(fields.get("Tr"));
      return new SwitchSpec(name, data, minVin, maxVin, minIn, maxIn, rSw, iSw, vSw, vSwNeg, onTime, offTime, vfb, ib, invVfb, invIb, ven, vShtdn, enGap, ren2, rtK, rtP, rtM, efficiency, vd, tr);
      }
    catch (final Exception exception)
      {
      throw new CalcException(exception.getMessage());
      }
    }


  /**
   * Splits the text after = into at most 22 pieces and rejects it, without clearing the map, when
   * fewer than 10 result. Each piece is split at its first colon, so a value may contain further
   * colons. Pieces without a colon, such as the empty one from ;;, are dropped. A 22nd piece keeps
   * all remaining text, semicolons included, as its value, and a repeated key keeps its last
   * value.
   */
  private static boolean parseFields(final String data, final int start, final HashMap<String, String> fields)
    {
    final String[] entries = data.substring(start).split(";", 22);
    if (entries.length < 10)
      {
      return false;
      }
    fields.clear();
    for (final String entry : entries)
      {
      final String[] parts = entry.split(":", 2);
      if (parts.length >= 2)
        {
        fields.put(parts[0], parts[1]);
        }
      }
    return true;
    }


  /**
   * Missing or empty text counts as 0, so absent optional fields reach the constructor as zero.
   */
  private static double parseNumber(final String value)
    {
    return value == null || value.isEmpty() ? 0 : UnitFormatter.parseValue(value);
    }


  /**
   * Rewrites the user file without the lines whose name equals key. The file is renamed to .bak
   * and copied back; blank, # and malformed lines are dropped in the copy, and the .bak stays
   * behind. A missing, unreadable or 1 MiB and larger file is left alone and nothing is thrown.
   * Every failure surfaces as IOException.
   */
  public static void removeEntry(final String fileName, final String key) throws IOException
    {
    BufferedReader in = null;
    PrintStream out = null;
    try
      {
      final File storageFile = new File(TheApp.storageDir(), fileName);
      if (!storageFile.isFile() || !storageFile.canRead() || storageFile.length() >= 1024 * 1024)
        {
        return;
        }

      final File backupFile = new File(storageFile.getAbsolutePath() + ".bak");
      // Renaming rather than copying leaves the old content in .bak if the rewrite below fails;
      // findParts restores from it.
      if (!storageFile.renameTo(backupFile))
        {
        throw new IOException(TheApp.loadString(R.string.SchExSaveError));
        }
      in = new BufferedReader(new InputStreamReader(new FileInputStream(backupFile), "UTF-8"));
      out = new PrintStream(storageFile, "UTF-8");

      String line;
      while ((line = in.readLine()) != null)
        {
        if (line.length() > 0 && line.charAt(0) != '#')
          {
          final int eq = line.indexOf("=");
          if (eq > 0)
            {
            final String storedKey = line.substring(0, eq);
            if (!key.equals(storedKey))
              {
              out.println(line);
              }
            }
          }
        }
      }
    catch (final Exception exception)
      {
      throw new IOException(exception);
      }
    finally
      {
      if (in != null)
        {
        try
          {
          in.close();
          }
        catch (IOException exception)
          {
          }
        }
      if (out != null)
        {
        out.close();
        }
      }
    }


  /**
   * Replaces each line named key with formatEntry's text in place, or appends that text when no
   * line has the name. Like removeEntry, it works through a .bak rename and drops blank, # and
   * malformed lines while copying.
   */
  public static void saveEntry(final String fileName, final String key, final HashMap<String, String> fields) throws IOException
    {
    BufferedReader in = null;
    PrintStream out = null;
    try
      {
      final File folder = TheApp.storageDir();
      // mkdir creates only the last folder level; if it fails, the save-error string from
      // TheApp.loadString is thrown.
      if (!folder.isDirectory() && !folder.mkdir())
        {
        throw new IOException(TheApp.loadString(R.string.SchExSaveError));
        }
      final File storageFile = new File(folder, fileName);
      final String entry = formatEntry(key, fields);
      // With no usable file, or one of 1 MiB or more, the file is written anew holding only this
      // entry.
      if (!storageFile.isFile() || !storageFile.canRead() || storageFile.length() >= 1024 * 1024)
        {
        out = new PrintStream(storageFile, "UTF-8");
        out.println(entry);
        return;
        }

      final File backupFile = new File(storageFile.getAbsolutePath() + ".bak");
      if (!storageFile.renameTo(backupFile))
        {
        throw new IOException(TheApp.loadString(R.string.SchExSaveError));
        }
      in = new BufferedReader(new InputStreamReader(new FileInputStream(backupFile), "UTF-8"));
      out = new PrintStream(storageFile, "UTF-8");

      boolean appendNew = true;
      String line;
      while ((line = in.readLine()) != null)
        {
        if (line.length() > 0 && line.charAt(0) != '#')
          {
          final int eq = line.indexOf("=");
          if (eq > 0)
            {
            final String storedKey = line.substring(0, eq);
            // Every line with a matching name is replaced, so duplicates of key all become the new
            // entry, and nothing is appended.
            if (key.equals(storedKey))
              {
              appendNew = false;
              line = entry;
              }
            out.println(line);
            }
          }
        }
      if (appendNew)
        {
        out.println(entry);
        }
      out.close();
      }
    catch (final Exception exception)
      {
      throw new IOException(exception);
      }
    finally
      {
      if (in != null)
        {
        try
          {
          in.close();
          }
        catch (IOException exception)
          {
          }
        }
      if (out != null)
        {
        out.close();
        }
      }
    }


  /**
   * Rejects names that would break the entry format or the lookup. = ends the name, ; and :
   * separate fields, and a space would make firstToken cut the name short.
   */
  public static boolean isInvalidName(final String name)
    {
    return name.isEmpty() || name.contains(" ") || name.contains("=") || name.contains(";") || name.contains(":");
    }


  /**
   * Writes ;key:value only for present, non-empty values, so absent optional fields leave no trace
   * and parse back as 0.
   */
  private static void appendOptional(final StringBuilder builder, final HashMap<String, String> fields, final String key)
    {
    final String value = fields.get(key);
    if (value != null && !value.isEmpty())
      {
      builder.append(";").append(key).append(":").append(value);
      }
    }


  /**
   * Copies in 4 KiB chunks over any existing dest content, and the try blocks close both streams
   * even on failure.
   */
  private static void copyFile(final File source, final File dest) throws IOException
    {
    try (InputStream in = new FileInputStream(source))
      {
      try (OutputStream out = new FileOutputStream(dest))
        {
        byte[] buffer = new byte[4096];
        int length;
        while ((length = in.read(buffer)) > 0)
          {
          out.write(buffer, 0, length);
          }
        }
      }
    }


  /**
   * The nine required fields are always written, each followed by ;, and each optional field is
   * prefixed by ;. So the first optional field yields ;; after OffTime, and parseFields drops that
   * empty piece but still counts it toward its 22-piece limit.
   */
  private static String formatEntry(final String name, final HashMap<String, String> fields)
    {
    final StringBuilder builder = new StringBuilder();
    builder.append(name).append("=");
    builder.append("minF").append(":").append(fields.get("minF")).append(";");
    builder.append("maxF").append(":").append(fields.get("maxF")).append(";");
    builder.append("minVin").append(":").append(fields.get("minVin")).append(";");
    builder.append("maxVin").append(":").append(fields.get("maxVin")).append(";");
    builder.append("swI").append(":").append(fields.get("swI")).append(";");
    builder.append("swR").append(":").append(fields.get("swR")).append(";");
    builder.append("swV").append(":").append(fields.get("swV")).append(";");
    builder.append("OnTime").append(":").append(fields.get("OnTime")).append(";");
    builder.append("OffTime").append(":").append(fields.get("OffTime")).append(";");
    appendOptional(builder, fields, "swVe");
    appendOptional(builder, fields, "Vfb");
    appendOptional(builder, fields, "Ib");
    appendOptional(builder, fields, "invVfb");
    appendOptional(builder, fields, "invIb");
    appendOptional(builder, fields, "Ven");
    appendOptional(builder, fields, "Vsh");
    appendOptional(builder, fields, "gapVen");
    appendOptional(builder, fields, "Ren2");
    appendOptional(builder, fields, "RtK");
    appendOptional(builder, fields, "RtP");
    appendOptional(builder, fields, "RtM");
    appendOptional(builder, fields, "N");
    appendOptional(builder, fields, "Vd");
    appendOptional(builder, fields, "Tr");
    // Strips spaces, commas and no-break spaces from the whole line, name included; e.g. "1.5 MHz"
    // becomes "1.5MHz".
    return builder.toString().replaceAll("[ ,\u00a0]", "");
    }


  /**
   * Looks up key first in the user file, then in the built-in table, so a saved entry with a
   * built-in name takes precedence. A user line that fails to parse is remembered and the scan
   * continues. A matching user line with fewer than ten pieces makes parseEntry return null, and
   * that null is returned at once. A failing built-in row throws immediately. With no match
   * anywhere, the remembered error is thrown, else null is returned.
   */
  public static SwitchSpec load(final String fileName, final String key) throws CalcException
    {
    String lastError = null;
    final HashMap<String, String> fields = new HashMap<>(22);
    final File storageFile = new File(TheApp.storageDir(), fileName);
    if (storageFile.isFile() && storageFile.canRead() && storageFile.length() < 1024 * 1024)
      {
      try (final BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(storageFile), "UTF-8")))
        {
        String line;
        while ((line = r.readLine()) != null)
          {
          if (line.length() <= 0 || line.charAt(0) == '#')
            {
            continue;
            }
          final int eq = line.indexOf("=");

          if (eq <= 0)
            {
            continue;
            }

          final String name = line.substring(0, eq);

          if (key.equals(name))
            {
            try
              {
              return parseEntry(name, line, eq + 1, fields);
              }
            catch (final Exception exception)
              {
              lastError = exception.getMessage();
              }
            }
          }
        }
      catch (final Exception exception)
        {
        // An I/O error ends the file scan, but the built-in table is still searched.
        lastError = exception.getMessage();
        }
      }
    for (final String data : tableFor(fileName))
      {
      final int eq = data.indexOf("=");

      if (eq <= 0)
        {
        continue;
        }

      if (key.equals(data.substring(0, eq)))
        {
        try
          {
          return parseEntry(key, data, eq + 1, fields);
          }
        catch (final Exception exception)
          {
          throw new CalcException(exception.getMessage());
          }
        }
      }
    if (lastError != null)
      {
      throw new CalcException(lastError);
      }
    return null;
    }


  /**
   * Scales offTime by a 10% margin and the given factor, then subtracts the result from 1; e.g.
   * offTime 100ns and devianceFrac 1e6 give 1 - 0.11 = 0.89.
   */
  final double dutyCycleLimit(final double devianceFrac)
    {
    return 1 - (offTime * 1.1 * devianceFrac);
    }


  /**
   * Applies the same 10% margin to onTime; e.g. 100ns and 1e6 give 0.11.
   */
  final double scaledOnTime(final double devianceFrac)
    {
    return onTime * 1.1 * devianceFrac;
    }


  /**
   * Unlike describe, formats the parsed numbers and lists voltage before resistance and current.
   * It always shows a frequency range, even when both ends are equal, and adds both minimum times.
   */
  @Override
  public final String toString()
    {
    return name + " (" + UnitFormatter.formatVolt(minVin) + "\u2026" + UnitFormatter.formatVolt(maxVin) + ", " + UnitFormatter.formatVolt(vSwitch) + " " + UnitFormatter.formatResistance(rSwitch) + " "
      + UnitFormatter.formatAmpere(iSwitch) + ", " + UnitFormatter.formatHertz(minFosc) + "\u2026" + UnitFormatter.formatHertz(maxFosc) + ", " + UnitFormatter.formatSeconds(onTime) + "," + UnitFormatter.formatSeconds(offTime)
      + ")";
    }


  /**
   * Built-in rows for buck_sw.txt, in entry syntax. Field order varies between rows, and
   * parseFields does not depend on it; one row places Vd before OnTime.
   */
  private final static String[] buckTable =
    {
    "AOZ1280/SOT23-6=minF:1.5MHz;maxF:1.5MHz;minVin:3V;maxVin:26V;swI:1.5A;swV:26V;swR:0.38Ω;OnTime:100ns;OffTime:108ns;Vfb:0.8V;Ven:1.2V;Vsh:0.4V;Tr:220",
    "MAX5035E/SO8=minF:125kHz;maxF:125kHz;minVin:7.5V;maxVin:76V;swI:1.3A;swV:76V;swR:0.4Ω;OnTime:100ns;OffTime:400ns;Vfb:1.221V;invVfb:-0.788V;Ven:1.9V;Vsh:1.3V;Tr:170",
    "MAX5035E/DIP8=minF:125kHz;maxF:125kHz;minVin:7.5V;maxVin:76V;swI:1.3A;swV:76V;swR:0.4Ω;OnTime:100ns;OffTime:400ns;Vfb:1.221V;invVfb:-0.788V;Ven:1.9V;Vsh:1.3V;Tr:110",
    "MP2307DN/SOIC8N=minF:340kHz;maxF:340kHz;minVin:4.75V;maxVin:23V;swI:4A;swV:42V;swR:0.1Ω;Vd:0.3V;OnTime:220ns;OffTime:295ns;Vfb:0.925V;Ven:2V;Vsh:0.88V;Tr:50",
    "MP2451DT/SOT23-6=minF:2MHz;maxF:2MHz;minVin:3.3V;maxVin:36V;swI:1A;swV:36V;swR:0.5Ω;OnTime:100ns;OffTime:100ns;Vfb:0.794V;Ven:3.2V;Vsh:2.3V;Tr:220",
    "MP1584EN/SOIC8E=minF:0.1MHz;maxF:1.5MHz;minVin:4.5V;maxVin:28V;swI:4A;swV:36V;swR:0.15Ω;OnTime:100ns;OffTime:100ns;Vfb:0.8V;Ven:1.65V;Vsh:1.05V;RtK:180000;RtP:-1.1;RtM:0;Tr:50;N:0.85",
    "RT8279/SOP-8=minF:0.5MHz;maxF:0.5MHz;minVin:5.5V;maxVin:36V;swI:6A;swV:36V;swR:0.16Ω;OnTime:150ns;OffTime:353ns;Vfb:1.222V;Ven:1.4V;Vsh:1V;Tr:75",
    "ST1S14PHR/HSOP8=minF:850kHz;maxF:850kHz;minVin:5.5V;maxVin:48V;swI:3.7A;swV:48V;swR:0.4Ω;OnTime:90ns;OffTime:170ns;Vfb:1.22V;Ven:0.92V;Vsh:0.8V;Tr:40",
    "TPS54060/HVSSOP10=minF:0.1MHz;maxF:2.5MHz;minVin:3.5V;maxVin:60V;swI:0.6A;swV:60V;swR:0.41Ω;OnTime:130ns;OffTime:130ns;Vfb:0.8V;Ven:1.55V;Vsh:0.9V;RtK:206033;RtP:-1.0888;RtM:0;Tr:62.5",
    "TPS54060/VSON10=minF:0.1MHz;maxF:2.5MHz;minVin:3.5V;maxVin:60V;swI:0.6A;swV:60V;swR:0.41Ω;OnTime:130ns;OffTime:130ns;Vfb:0.8V;Ven:1.55V;Vsh:0.9V;RtK:206033;RtP:-1.0888;RtM:0;Tr:40",
    "LMR23610/HSOIC8=minF:0.4MHz;maxF:0.4MHz;minVin:4V;maxVin:36V;swI:1A;swV:36V;swR:185mΩ;Vd:105mV;OnTime:90ns;OffTime:100ns;Vfb:1V;Ven:1.7V;Vsh:0.4V;Tr:42",
    "LMR14006X/SOT23-6=minF:1.1MHz;maxF:1.1MHz;minVin:4V;maxVin:40V;swI:1.2A;swV:40V;swR:0.6Ω;OnTime:95ns;OffTime:42.8ns;Vfb:0.765V;Ven:1.38V;Vsh:1V;Tr:102",
    "LMR14006Y/SOT23-6=minF:2.1MHz;maxF:2.1MHz;minVin:4V;maxVin:40V;swI:1.2A;swV:40V;swR:0.6Ω;OnTime:95ns;OffTime:16.81ns;Vfb:0.765V;Ven:1.38V;Vsh:1V;Tr:102",
    "LMR16006X/SOT23-6=minF:0.7MHz;maxF:0.7MHz;minVin:4V;maxVin:60V;swI:1.2A;swV:60V;swR:0.9Ω;OnTime:80ns;OffTime:57.15ns;Vfb:0.765V;Ven:1.38V;Vsh:1V;Tr:102",
    "LMR16006Y/SOT23-6=minF:2.1MHz;maxF:2.1MHz;minVin:4V;maxVin:60V;swI:1.2A;swV:60V;swR:0.9Ω;OnTime:80ns;OffTime:14.3ns;Vfb:0.765V;Ven:1.38V;Vsh:1V;Tr:102",
    "LM5164/HSOIC8=minF:50kHz;maxF:1MHz;minVin:6V;maxVin:100V;swI:1.25A;swV:100V;swR:725mΩ;Vd:425mV;OnTime:50ns;OffTime:250ns;Vfb:1.2V;Ven:1.55V;Vsh:1.35V;RtK:-1;RtP:0;RtM:0;Tr:41.1",
    "TPS54160/MSOP10=minF:0.1MHz;maxF:2.5MHz;minVin:3.5V;maxVin:60V;swI:1.8A;swV:60V;swR:0.2Ω;OnTime:130ns;OffTime:130ns;Vfb:0.8V;Ven:1.55V;Vsh:0.9V;RtK:206033;RtP:-1.0888;RtM:0;Tr:62.5",
    "TPS54160/VSON10=minF:0.1MHz;maxF:2.5MHz;minVin:3.5V;maxVin:60V;swI:1.8A;swV:60V;swR:0.2Ω;OnTime:130ns;OffTime:130ns;Vfb:0.8V;Ven:1.55V;Vsh:0.9V;RtK:206033;RtP:-1.0888;RtM:0;Tr:40",
    "TPS5402/SOIC8=minF:50kHz;maxF:1.1MHz;minVin:3.5V;maxVin:28V;swI:2.2A;swV:28V;swR:0.24Ω;OnTime:200ns;OffTime:200ns;Vfb:0.8V;RtK:68842.2;RtP:-1.167;RtM:0;Tr:116.7",
    "LMR23630/HSOIC8=minF:0.4MHz;maxF:0.4MHz;minVin:4V;maxVin:36V;swI:2.9A;swV:36V;swR:185mΩ;Vd:315mV;OnTime:90ns;OffTime:100ns;Vfb:1V;Ven:1.7V;Vsh:0.4V;Tr:42",
    "LMR23630/WSON12=minF:0.2MHz;maxF:2.15MHz;minVin:4V;maxVin:36V;swI:2.9A;swV:36V;swR:160mΩ;Vd:285mV;OnTime:90ns;OffTime:100ns;Vfb:1V;Ven:1.7V;Vsh:0.4V;RtK:40200;RtP:-1;RtM:-0.6;Tr:41.5",
    "TPS5450/TPS5450=minF:500kHz;maxF:500kHz;minVin:5.5V;maxVin:36V;swI:6A;swV:36V;swR:0.23Ω;OnTime:200ns;OffTime:325ns;Vfb:1.221V;Ven:1.3V;Vsh:0.5V;Tr:42.3",};

  /**
   * Empty, so boost_sw.txt offers only user-file entries.
   */
  private final static String[] boostTable =
    {};

  /**
   * One row contains ;; between Ven and Vsh, which parseFields skips as an empty piece.
   */
  private final static String[] boostSepicTable =
    {"LT8330/DFN8=minF:2MHz;maxF:2MHz;minVin:3V;maxVin:40V;swI:1A;swV:60V;swR:0.33Ω;OnTime:105ns;OffTime:65ns;Vfb:1.6V;invVfb:-0.8V;Ven:1.745V;Vsh:1.556V;Tr:60",
    "LT8330/TSOT-23=minF:2MHz;maxF:2MHz;minVin:3V;maxVin:40V;swI:1A;swV:60V;swR:0.33Ω;OnTime:105ns;OffTime:65ns;Vfb:1.6V;invVfb:-0.8V;Ven:1.745V;Vsh:1.556V;Tr:125",
    "LT8361/MSOP16=minF:0.3MHz;maxF:2MHz;minVin:2.8V;maxVin:60V;swI:2A;swV:100V;swR:375mΩ;OnTime:95ns;OffTime:75ns;Vfb:1.6V;invVfb:-0.8V;Ven:1.9V;Vsh:1.545V;RtK:51200;RtP:-1;RtM:-5.6;Tr:45",
    "LT8471/TSSOP20=minF:0.1MHz;maxF:2MHz;minVin:2.5V;maxVin:50V;swI:2.1A;swV:50V;swR:0.2Ω;OnTime:220ns;OffTime:170ns;Vfb:0.789V;invVfb:-0.788V;Ven:1.265V;Vsh:1.13V;RtK:85500;RtP:-1;RtM:-1;Tr:38;N:0.82",
    "LT8471/QFN28=minF:0.1MHz;maxF:2MHz;minVin:2.5V;maxVin:50V;swI:2.1A;swV:50V;swR:0.2Ω;OnTime:220ns;OffTime:170ns;Vfb:0.789V;invVfb:-0.788V;Ven:1.265V;Vsh:1.13V;RtK:85500;RtP:-1;RtM:-1;Tr:44;N:0.82",
    "LT8582/DFN24=minF:230kHz;maxF:2125kHz;minVin:2.5V;maxVin:22V;swI:3A;swV:42V;swR:0.1Ω;OnTime:55ns;OffTime:45ns;Vfb:1.204V;Ib:83.3uA;invVfb:-7mV;invIb:-83.3uA;Ven:1.4V;Vsh:1.21V;Ren2:107.4kΩ;RtK:81600;RtP:-1;RtM:-1;Tr:34",
    "LM2611A/SOT-23=minF:1.4MHz;maxF:1.4MHz;minVin:2.7V;maxVin:14V;swI:1A;swV:36V;swR:0.65Ω;OnTime:60ns;OffTime:129ns;invVfb:-1.23V;Ven:1.5V;Vsh:0.5V;Tr:163.5",
    "LM2611B/SOT-23=minF:1.4MHz;maxF:1.4MHz;minVin:2.7V;maxVin:14V;swI:0.7A;swV:36V;swR:0.9Ω;OnTime:60ns;OffTime:129ns;invVfb:-1.23V;Ven:1.5V;Vsh:0.5V;Tr:163.5",
    "LM2733-X/SOT-23=minF:1.6MHz;maxF:1.6MHz;minVin:2.7V;maxVin:14V;swI:1A;swV:40V;swR:0.65Ω;OnTime:35ns;OffTime:81.25ns;Vfb:1.23V;Ven:1.5V;Vsh:0.5V;Tr:210",
    "LM2733-Y/SOT-23=minF:0.6MHz;maxF:0.6MHz;minVin:2.7V;maxVin:14V;swI:1A;swV:40V;swR:0.65Ω;OnTime:35ns;OffTime:117ns;Vfb:1.23V;Ven:1.5V;;Vsh:0.5V;Tr:210",
    "LM2735-X/SOT-23=minF:1.6MHz;maxF:1.6MHz;minVin:2.7V;maxVin:5.5V;swI:2.1A;swV:24V;swR:0.33Ω;OnTime:31.25ns;OffTime:75ns;Vfb:1.255V;Ven:1.8V;Vsh:0.4V;Tr:164.2",
    "LM2735-X/WSON=minF:1.6MHz;maxF:1.6MHz;minVin:2.7V;maxVin:5.5V;swI:2.1A;swV:24V;swR:0.35Ω;OnTime:31.25ns;OffTime:75ns;Vfb:1.255V;Ven:1.8V;Vsh:0.4V;Tr:54.9",
    "LM2735-Y/SOT-23=minF:520kHz;maxF:520kHz;minVin:2.7V;maxVin:5.5V;swI:2.1A;swV:24V;swR:0.33Ω;OnTime:38.5ns;OffTime:173ns;Vfb:1.255V;Ven:1.8V;Vsh:0.4V;Tr:164.2",
    "LM2735-Y/WSON=minF:520kHz;maxF:520kHz;minVin:2.7V;maxVin:5.5V;swI:2.1A;swV:24V;swR:0.35Ω;OnTime:38.5ns;OffTime:173ns;Vfb:1.255V;Ven:1.8V;Vsh:0.4V;Tr:54.9",
    "TPS61170/QFN6=minF:1.2MHz;maxF:1.2MHz;minVin:3V;maxVin:18V;swI:1.2A;swV:40V;swR:0.7Ω;OnTime:40ns;OffTime:83.3ns;Vfb:1.229V;Ven:1.2V;Vsh:0.4V;Ren2:800kΩ;Tr:66.5",
    "TPS61175/HTSSOP14=minF:0.2MHz;maxF:2.2MHz;minVin:2.9V;maxVin:18V;swI:3A;swV:40V;swR:0.3Ω;OnTime:60ns;OffTime:92ns;Vfb:1.229V;Ven:1.2V;Vsh:0.4V;Ren2:800kΩ;RtK:291000;RtP:-1.18;RtM:12;Tr:45.2",
    "TPS55340/QFN16=minF:0.1MHz;maxF:1.2MHz;minVin:2.9V;maxVin:32V;swI:5.25A;swV:40V;swR:0.12Ω;OnTime:77ns;OffTime:190ns;Vfb:1.229V;Ven:1.3V;Vsh:0.74V;Ren2:950kΩ;RtK:57500;RtP:-1.03;RtM:0;Tr:43.3",
    "TPS55340/HTSSOP14=minF:0.1MHz;maxF:1.2MHz;minVin:2.9V;maxVin:32V;swI:5.25A;swV:40V;swR:0.12Ω;OnTime:77ns;OffTime:190ns;Vfb:1.229V;Ven:1.3V;Vsh:0.74V;Ren2:950kΩ;RtK:57500;RtP:-1.03;RtM:0;Tr:43.2",};

  /**
   * Zeta rows add swVe, which findParts negates for the switch-voltage filter and describe appends
   * to the description.
   */
  private final static String[] buckZetaTable =
    {"LT8471/TSSOP20=minF:0.1MHz;maxF:2MHz;minVin:2.5V;maxVin:50V;swI:2.1A;swV:50V;swVe:-60V;swR:0.2Ω;OnTime:220ns;OffTime:170ns;Vfb:0.789V;invVfb:-0.788V;Ven:1.265V;Vsh:1.13V;RtK:85500;RtP:-1;RtM:-1;Tr:38;N:0.8",
    "LT8471/QFN28=minF:0.1MHz;maxF:2MHz;minVin:2.5V;maxVin:50V;swI:2.1A;swV:50V;swVe:-60V;swR:0.2Ω;OnTime:220ns;OffTime:170ns;Vfb:0.789V;invVfb:-0.788V;Ven:1.265V;Vsh:1.13V;RtK:85500;RtP:-1;RtM:-1;Tr:44;N:0.8",};

  }
