package Milavo.zcrys.time;

import java.time.DayOfWeek;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Weekly schedule for one KOTH. It stores "HH:MM" strings per day and evaluates them in a
 * configurable time zone.
 */
public class T {
    
    private final Map<DayOfWeek, List<String>> schedule;
    private ZoneId timeZone;
    private boolean enabled;
    
    public T(String timeZoneId) {
        // Validar timezone
        try {
            // A null or unknown zone ID falls back to America/El_Salvador instead of failing
            // construction.
            this.timeZone = ZoneId.of(timeZoneId);
        } catch (Exception e) {
            this.timeZone = ZoneId.of("America/El_Salvador");
        }
        
        this.schedule = new HashMap<>();
        this.enabled = false;
        
        // Inicializar para todos los días de la semana
        for (DayOfWeek day : DayOfWeek.values()) {
            schedule.put(day, new ArrayList<>());
        }
    }

    public void updateTimeZone(String timeZoneId) {
        // An invalid ID is ignored and the current zone is kept.
        try {
            ZoneId newTimeZone = ZoneId.of(timeZoneId);
            if (!this.timeZone.equals(newTimeZone)) {
                this.timeZone = newTimeZone;
            }
        } catch (Exception e) {
            // Mantener el timezone actual si hay error
        }
    }

    // Añadir horario para un día específico (formato HH:MM)
    public void addTime(DayOfWeek day, String time) {
        List<String> times = schedule.get(day);
        // Duplicates are ignored. String sorting gives chronological order only for zero-padded
        // "HH:MM", so "09:30" sorts before "18:00". No format check happens here.
        if (!times.contains(time)) {
            times.add(time);
            Collections.sort(times); // Ordenar por hora
        }
    }
    
    // Remover horario específico
    public void removeTime(DayOfWeek day, String time) {
        schedule.get(day).remove(time);
    }
    
    // Limpiar todos los horarios de un día
    public void clearDay(DayOfWeek day) {
        schedule.get(day).clear();
    }
    
    // Obtener horarios de un día
    public List<String> getTimes(DayOfWeek day) {
        return new ArrayList<>(schedule.get(day));
    }
    
    // Verificar si tiene horarios para un día
    public boolean hasTimes(DayOfWeek day) {
        return !schedule.get(day).isEmpty();
    }
    
    // Obtener todo el cronograma
    public Map<DayOfWeek, List<String>> getSchedule() {
        Map<DayOfWeek, List<String>> copy = new HashMap<>();
        for (Map.Entry<DayOfWeek, List<String>> entry : schedule.entrySet()) {
            copy.put(entry.getKey(), new ArrayList<>(entry.getValue()));
        }
        return copy;
    }
    
    // Control de habilitación
    public boolean isEnabled() {
        return enabled;
    }
    
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
    
    // Obtener fecha/hora actual en la zona horaria del scheduler
    public LocalDateTime getCurrentDateTime() {
        return LocalDateTime.now(timeZone);
    }
    
    // Obtener día actual
    public DayOfWeek getCurrentDay() {
        return getCurrentDateTime().getDayOfWeek();
    }
    
    // Obtener hora actual en formato HH:MM
    public String getCurrentTime() {
        // Uses the same zero-padded format as the stored times, so shouldActivateNow can compare
        // by string equality.
        return getCurrentDateTime().format(DateTimeFormatter.ofPattern("HH:mm"));
    }
    
    // Verificar si debe activarse ahora
    public boolean shouldActivateNow() {
        if (!enabled) return false;
        
        DayOfWeek currentDay = getCurrentDay();
        String currentTime = getCurrentTime();
        
        List<String> times = schedule.get(currentDay);
        // This is an exact match on the current minute, and seconds are ignored.
        return times.contains(currentTime);
    }

    public String getNextActivation() {
        if (!enabled) return null;
        
        LocalDateTime now = getCurrentDateTime(); // Usa la zona horaria del scheduler
        LocalDateTime next = findNextActivation(now);
        
        if (next == null) return null;
        
        // Formatear en inglés
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("EEEE HH:mm", Locale.ENGLISH);
        return next.format(formatter);
    }
    
    // Método para encontrar la próxima activación
    private LocalDateTime findNextActivation(LocalDateTime from) {
        // Se incluye el mismo día de la semana siguiente
        for (int daysAhead = 0; daysAhead <= 7; daysAhead++) {
            LocalDateTime checkDate = from.plusDays(daysAhead);
            DayOfWeek day = checkDate.getDayOfWeek();
            
            List<String> times = schedule.get(day);
            for (String time : times) {
                String[] parts = time.split(":");
                // Times are split on ":" and parsed as numbers. Text that is not "HH:MM" throws
                // here.
                int hour = Integer.parseInt(parts[0]);
                int minute = Integer.parseInt(parts[1]);
                
                LocalDateTime activation = checkDate.withHour(hour).withMinute(minute).withSecond(0).withNano(0);
                
                // Times are kept sorted, so the first one after now is the earliest.
                if (daysAhead == 0) {
                    // Hoy: verificar si la hora ya pasó
                    if (activation.isAfter(from)) {
                        return activation;
                    }
                } else {
                    // Otros días: usar la primera activación del día
                    return activation;
                }
            }
        }
        
        // Reached only when no day has any times.
        return null; // No hay próximas activaciones
    }
    
    // Obtener zona horaria
    public ZoneId getTimeZone() {
        return timeZone;
    }
    
    // Obtener zona horaria como string
    public String getTimeZoneId() {
        return timeZone.getId();
    }
    
    // Obtener total de horarios programados
    public int getTotalScheduledTimes() {
        int total = 0;
        for (List<String> times : schedule.values()) {
            total += times.size();
        }
        return total;
    }
    
    // Limpiar todo el cronograma
    public void clearAll() {
        for (DayOfWeek day : DayOfWeek.values()) {
            schedule.get(day).clear();
        }
    }
    
    // Validar formato de hora
    public static boolean isValidTime(String time) {
        // Both parts need exactly two digits, so "9:30" is rejected. The range check then rejects
        // values such as "24:00" and "12:60".
        if (time == null || !time.matches("\\d{2}:\\d{2}")) {
            return false;
        }
        try {
            String[] parts = time.split(":");
            int hour = Integer.parseInt(parts[0]);
            int minute = Integer.parseInt(parts[1]);
            return hour >= 0 && hour <= 23 && minute >= 0 && minute <= 59;
        } catch (Exception e) {
            return false;
        }
    }
}
