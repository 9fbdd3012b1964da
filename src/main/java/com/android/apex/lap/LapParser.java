/*
 * Parses lap CSV text into LapSummaries: the first line from a LineSource must be a header naming
 * every Column once, which gives a ColumnMap from field position to Column, and each further line
 * is parsed through that map into a CsvPacket. Consecutive samples with the same lap number form
 * one Lap, and any bad line makes the whole parse return empty.
 */
package com.android.apex.lap;

import com.android.apex.packet.status.CsvPacket;
import com.android.apex.util.SimpleOptional;

import java.util.HashMap;
import java.util.Map;

public class LapParser {
  public interface LineSource {
    String readLine();
  }

  public enum Column {
    time("Time (s)"),
    distance("distance (m)"),
    lap("lap #"),
    apexScore("APEX Score"),
    ax("ax (G)"),
    ay("ay (G)"),
    gz("gz (deg/s)"),
    fixType("fixType"),
    lon("lon (deg)"),
    lat("lat (deg)"),
    height("height (m)"),
    speed("speed (m/s)"),
    heading("heading (deg)");

    public final String label;

    Column(String label) {
      this.label = label;
    }

    public static SimpleOptional<Column> fromLabel(String label) {
      // Labels match after trimming and ignoring case, so " Lap # " finds lap.
      label = label.trim();
      for (Column col : Column.values()) {
        if (label.equalsIgnoreCase(col.label)) {
          return SimpleOptional.of(col);
        }
      }
      return SimpleOptional.empty();
    }
  }

  public static class ColumnMap {
    private final Column[] columns;

    private ColumnMap(Column[] columns) {
      this.columns = columns;
    }

    /**
     * Columns may appear in any order, but every Column must appear exactly once and no extra
     * field is allowed. A null line, as from an empty source, gives empty.
     */
    public static SimpleOptional<ColumnMap> parseHeader(String line)
    {
      if (line == null) return SimpleOptional.empty();
      Map<Column, Integer> columns = new HashMap<>();
      // split drops trailing empty fields, so a header ending in a comma has too few parts and is
      // rejected.
      String line_parts[] = line.split(",");
      if (line_parts.length != Column.values().length) {
        return SimpleOptional.empty();
      }
      for (int i = 0; i < line_parts.length; i++) {
        SimpleOptional<Column> col = Column.fromLabel(line_parts[i]);
        if (!col.isPresent() || columns.containsKey(col)) {
          return SimpleOptional.empty();
        }
        columns.put(col.get(), i);
      }
      // A repeated label leaves the map smaller than the number of Columns, and this check rejects
      // it.
      if (columns.size() != Column.values().length)
        return SimpleOptional.empty();
      // cols[i] is the Column at field position i; the checks above ensure every slot is filled.
      Column[] cols = new Column[Column.values().length];
      for (Map.Entry<Column, Integer> e : columns.entrySet()) {
        cols[e.getValue()] = e.getKey();
      }
      return SimpleOptional.of(new ColumnMap(cols));
    }

    public SimpleOptional<CsvPacket> parseSample(String line) {
      String line_parts[] = line.split(",");
      if (line_parts.length != Column.values().length) {
        return SimpleOptional.empty();
      }

      // Every Column occupies one slot of columns, so each variable is set from the line before
      // use.
      long timeMillis = 0; long distance = 0;
      double apexScore = 0; double lat = 0; double lon = 0;
      int lap = 0; float ax = 0; float ay = 0; float gz = 0;
      int fixType = 0;  float height = 0; float speed = 0; float heading = 0;
      try {
        for (int i = 0; i < columns.length; i++) {
          final Column col = columns[i];
          final String part = line_parts[i].trim();

          switch (col) {
            // Seconds are scaled to milliseconds, e.g. "1.5" becomes 1500; any parse failure
            // below, such as "12.5" for distance, is caught and gives empty.
            case time: timeMillis = (long) (1000 * Double.parseDouble(part)); break;
            case distance: distance = Long.parseLong(part);break;
            case lap: lap = Integer.parseInt(part);break;
            case apexScore: apexScore = Double.parseDouble(part);break;
            case ax: ax = Float.parseFloat(part);break;
            case ay: ay = Float.parseFloat(part);break;
            case gz: gz = Float.parseFloat(part);break;
            case fixType: fixType = Integer.parseInt(part);break;
            case lon: lon = Double.parseDouble(part); break;
            case lat: lat = Double.parseDouble(part); break;
            case height: height = Float.parseFloat(part);break;
            case speed: speed = Float.parseFloat(part);break;
            case heading: heading = Float.parseFloat(part);break;
            default: return SimpleOptional.empty();
          }
        }
      } catch(Exception ex) {
        return SimpleOptional.empty();
      }
      return SimpleOptional.of(
          new CsvPacket(
              timeMillis, distance, lap, apexScore, ax, ay,
              gz, fixType, lat, lon, height, speed, heading
      ));
    }
  }

  public static SimpleOptional<LapSummaries> parseLaps(LineSource lines) {
    SimpleOptional<ColumnMap> columnMap = ColumnMap.parseHeader(lines.readLine());
    if (!columnMap.isPresent()) {
      return SimpleOptional.empty();
    }

    LapSummaries summaries = new LapSummaries();
    // The starting Lap 0 collects samples only if the first one is numbered 0; otherwise it stays
    // empty and addLap ignores it.
    Lap lap = new Lap(0);
    String line;
    while ((line = lines.readLine()) != null) {
      SimpleOptional<CsvPacket> sample_opt = columnMap.get().parseSample(line);
      if (!sample_opt.isPresent()) {
        return SimpleOptional.empty();
      }
      CsvPacket sample = sample_opt.get();
      // A change of lap number closes the current lap, with this sample's time as its end; a
      // number seen again later starts a separate Lap.
      if (sample.lapNumber != lap.lapNumber) {
        summaries.addLap(lap, sample);
        lap = new Lap(sample.lapNumber);
      }
      lap.samples.add(sample);
    }
    // The last lap has no successor, so it ends at its own last sample.
    summaries.addLap(lap, null);
    return SimpleOptional.of(summaries);
  }
}
