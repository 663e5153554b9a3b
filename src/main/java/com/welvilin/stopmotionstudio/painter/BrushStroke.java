package com.welvilin.stopmotionstudio.painter;

import android.graphics.Path;

import java.util.ArrayList;
import java.util.List;

import app.media.ColorUtils;
import app.media.Size2;
import properties.CanvasArray;
import properties.CanvasValue;
import properties.PropertyMap;

/**
 * Points are stored in groups of three per segment: start, end, then control point.
 */
public class BrushStroke {
    private List<NormalizedPoint> points;
    int color;
    float width;

    BrushStroke() {
        this.points = new ArrayList<>();
    }

    public PropertyMap toMap(Size2 size) {

        // Genera la estructura basica
        PropertyMap map = new PropertyMap();
        CanvasArray paths = new CanvasArray(points.size());

        // Lo carga con los points de la estructura
        for (int index=0;index<points.size();index++) {
            paths.set(index,points.get(index).toStoredValue(size));
        }

        // Crea el map
        map.put("points", paths);
        map.put("color", ColorUtils.toColorMap(this.color));
        map.putValue("width",this.width);

        // Devuelve los map
        return map;
    }

    /**
     * Adds the offset to the x and y of each point, building new point objects instead of changing
     * the existing ones.
     */
    public void translate(NormalizedPoint offset){
        List<NormalizedPoint> list = new ArrayList<>();
        for (NormalizedPoint np:this.points) {
            NormalizedPoint npn = new NormalizedPoint(np.x + offset.x,np.y + offset.y);
            list.add(npn);
        }
        this.points = list;
    }


    BrushStroke(PropertyMap map, Size2 size) {
        this.points = new ArrayList<>();

        CanvasArray paths = (CanvasArray)map.getValue("points");
        for (int index=0;index<paths.size();index++) {
            CanvasArray xyPoints = (CanvasArray) paths.get(index);
            NormalizedPoint np = new NormalizedPoint(xyPoints,size);
            this.points.add(np);
        }

        this.color = ColorUtils.fromColorMap((PropertyMap)map.getValue("color"));
        this.width = ((CanvasValue)map.getValue("width")).getFloat();
    }

    void addPoint(NormalizedPoint normalizedPoint) {
        this.points.add(normalizedPoint);
    }

    /**
     * Genera el path con el dibujo
     *
     * @return Path con el contorno dibujado.
     */
    public Path toPath() {

        // Genera un path nuevo
        Path p = new Path();

        // Recorre los points de tres en tres (inicio, fin y control)
        for (int index = 0; index < points.size(); index =index+3) {

            // Si se pasa de un multiplo de 3 salgo
            if (index+3>this.points.size()) {
                break;
            }

            // Deja el path del point
            NormalizedPoint p1 = this.points.get(index);
            NormalizedPoint p2 = this.points.get(index+1);
            NormalizedPoint pControl = this.points.get(index+2);

            // Genera la línea de raiz al destino
            p.moveTo(p1.x, p1.y);
            p.quadTo(pControl.x, pControl.y, p2.x, p2.y);
        }

        // Devuelve el path
        return p;
    }
}
