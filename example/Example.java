/**
 * A short example of the library: a panel with a text field and a button on a drawing surface,
 * and a cube model rotated, lit and projected for a camera.
 */
public class Example {

    public static void main(String[] args) {
        Settings surface = new Settings(200, 100, 10);
        Widgets panel = new Widgets(surface, 10);
        int field = panel.addTextField(10, 20, 120, 20, 1, 20, false, true);
        panel.setText(field, "hello");
        panel.addInset(100, 60, 80, 24);
        int button = panel.addButton(100, 60, 80, 24);
        panel.update(100, 60, 1, 1);
        panel.paint();
        System.out.println("button clicked: " + panel.consumeClick(button));
        System.out.println("field text: " + panel.getText(field));

        Model3D cube = new Model3D(8, 6);
        // Bits 0, 1 and 2 of i pick x, y and z; corner 5 (binary 101) is (50, -50, 50).
        for (int i = 0; i < 8; i++)
            cube.addVertex((i & 1) == 0 ? -50 : 50, (i & 2) == 0 ? -50 : 50, (i & 4) == 0 ? -50 : 50);
        int[][] sides = {{0, 1, 3, 2}, {4, 6, 7, 5}, {0, 4, 5, 1}, {2, 3, 7, 6}, {0, 2, 6, 4}, {1, 5, 7, 3}};
        for (int[] side : sides)
            cube.addFace(4, side, 0, 12345678);
        // 32 of the 256 steps per turn that setRotation uses, so an eighth turn about Y.
        cube.setRotation(0, 32, 0);
        cube.translate(0, 0, 600);
        cube.setLightDirection(-50, -10, -50);
        // project culls against these shared static clip bounds, so they are set before it runs.
        Renderer.clipLeft = -1000;
        Renderer.clipRight = 1000;
        Renderer.clipTop = -1000;
        Renderer.clipBottom = 1000;
        Renderer.clipNear = 0;
        Renderer.clipFar = 2000;
        // The 9 is the shift in (x << 9) / z that the projection test checks.
        cube.project(0, 0, 0, 0, 0, 0, 9, 10);
        System.out.println("cube visible: " + cube.visible);
        for (int i = 0; i < cube.vertexCount; i++)
            System.out.println("corner " + i + ": " + cube.projectedX[i] + ", " + cube.projectedY[i]);
    }
}
