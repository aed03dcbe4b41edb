/*
 * Finds the roots of real polynomials and converts between roots and coefficients, with
 * coefficient arrays read leading-first, so a[0] multiplies the highest power and the last entry
 * is the constant. solveQuartic scales the quartic and removes its cubic term. It then writes a
 * resolvent cubic into a[0..3], solves that with solveCubic, and splits the quartic into two
 * quadratics that solveQuadratic solves. solveCubic uses cube roots when there is one real root
 * and an angle when there are three. findRoots handles any degree by taking eigenvalues of a
 * balanced companion matrix with shifted double QR steps. polyFromRoots, multiply and sortRoots
 * rebuild coefficients, multiply coefficient lists and order roots.
 */
package math;

public abstract class RootSolver {
    /**
     * Reads the polynomial as x^4 + a[1]x^3 + a[2]x^2 + a[3]x + a[4], with a[0] used only in the
     * reversal branch, and writes four roots into roots[offset..offset+3]. a[0..3] are
     * overwritten, so a no longer holds the input after the call.
     */
    public static void solveQuartic(final double[] a, final Complex[] roots, final int offset) {
        final double A = a[4];
        // fourth root of |a[4]| (1 when a[4] is zero), used to scale the coefficients.
        final double zSqrt = A == 0 ? 1 : Math.pow(Math.abs(A), 0.25);

        // Substituting x = zSqrt·y makes the constant term s equal to ±1, or 0 when a[4] is zero.
        // For example, a[4] = 16 gives zSqrt = 2 and s = 16/16 = 1.
        final double ZslashA = zSqrt * zSqrt;
        double p = a[1] / zSqrt;
        double q = a[2] / ZslashA;
        double r = a[3] / (ZslashA * zSqrt);
        double s = a[4] / (ZslashA * ZslashA);

        boolean divisionByZNeeded = false;

        // When |p| > |r| the polynomial is reversed, so it is solved for 1/x and the roots are
        // inverted at the end; this keeps the larger coefficients in the positions the later steps
        // expect. A zero s (a root at zero) has no reversed quartic, so it is solved directly.
        if(Math.abs(p) > Math.abs(r) && s != 0)
        {
            divisionByZNeeded = true;
            // Reversing gives u^4 + (r/s)u^3 + (q/s)u^2 + (p/s)u + a[0]/s. Because s is ±1 here,
            // the divisions only change signs.
            final double reciprocalS = a[0] / s;
            p = p / s;
            q = q / s;
            r = r / s;
            s = reciprocalS;

            final double temp = p;
            p = r;
            r = temp;
        }

        final double pp = p*p;
        final double pq = p*q;

        // A1, A2 and A3 are the coefficients of the depressed quartic y^4 + A1·y^2 + A2·y + A3,
        // obtained with x = y - p/4.
        final double A1 = q  - pp*0.375d;
        final double A2 = r + pp*p*0.125d - pq*0.5d;
        final double A3 = s + p*0.0625d*p*q - 0.01171875*p*p*p*p - 0.25d*p*r;

        // shift that removes the cubic term
        final double zPart = p * -0.25;


        // The resolvent cubic is t^3 + (A1/2)t^2 + ((A1² - 4·A3)/16)t - A2²/64, where a[2] expands
        // to (A1² - 4·A3)/16. a[3] is never positive, so the test a[3] < limit ≤ 0 ensures that
        // solveCubic gets a nonzero constant to scale by.
        a[0] = 1;
        a[1] = q*0.5d - pp*0.1875d;
        a[2] = (q*q - pp*q + 0.1875*p*p*p*p - 4*s + p*r)*0.0625d;
        a[3] = A2*A2 * -0.015625;

        final double e = 1.7763568394002505E-15 / 2;
        // limit is 0 only when |p| and |r| differ by at least e, a[3] > -e and a[2] is tiny.
        // Otherwise it is -e, which sends a barely negative a[3] to the direct factoring branch
        // instead of the cubic.
        final double limit = Math.abs(Math.abs(p) - Math.abs(r)) >= e && a[3] > -e && Math.abs(a[2]) < 1E-5 ? 0 : -e;

        // constant term of the second quadratic factor
        double factorConst;
        if(a[3] < limit && Math.abs(a[2]) < Math.abs(a[3]) * 1E20) {

            // roots of the cubic held in a[0..3]
            solveCubic(a, roots, offset);

             // smallest positive real root of the cubic
             double s1 = roots[offset].re;
             if(roots[offset].im != 0 || !(s1 > 0) || !(s1 < 1E100))
             {
                 // Each later check accepts a root only if it is below the current pick. s3
                 // therefore ends as the least positive real root, or 1E100 when there is none.
                 s1 = 1E100;
             }
             double s2 = roots[offset + 1].re;
             if(roots[offset + 1].im != 0 || !(s2 > 0) || !(s2 < s1))
             {
                 s2 = s1;
             }
             double s3 = roots[offset +2].re;
             if(roots[offset + 2].im != 0 || !(s3 > 0) || !(s3 < s2))
             {
                 s3 = s2;
             }

            // z is g² for the factoring (y² + g·y + c1)(y² - g·y + c2). Matching coefficients
            // gives c1 + c2 = A1 + g², g·(c2 - c1) = A2 and c1·c2 = A3.
            double z = s3*4;

            double g12 = A1 + z;
            double g1 = Math.sqrt(z);
            // g1 is made negative when g12 and A2 have opposite signs, so g2 = A2/g1 always shares
            // the sign of g12. Their sum then cannot cancel.
            if(g12 * A2 < 0)
                g1 = -g1;
            final double g2 = A2 / g1;

            a[1] = g1;
            // factorConst is c2 = (A1 + g² + A2/g)/2; c1 is taken later as A3/c2.
            factorConst = (g12 + g2)*0.5d;
        }
        else{
            // This branch factors as if A2 were zero. When a[2] < 0, A1² < 4·A3, so A3 > 0 and y^4
            // + A1·y² + A3 = (y² + g·y + c)(y² - g·y + c) with c = √A3 and g² = 2c - A1. For x^4 +
            // 16 this gives p = q = r = 0, A3 = 1, c = 1 and g = √2, with roots (±√2 ± i√2)/2 that
            // become ±√2 ± i√2 after scaling by 2.
            if(a[2] < 0)
            {
                final double temp = A3;
                factorConst = Math.sqrt(Math.abs(temp));
                double value = 2*factorConst;

                double value1  = value - A1;

                a[1] = value1 > 0 ? Math.sqrt(Math.abs(value1)) :0;
            }
            else {
                // c1 and c2 solve t² - A1·t + A3 = 0, so they equal A1/2 ± v with v = 2√a[2] =
                // √(A1² - 4·A3)/2. The sign follows a[1] = A1/2 to pick the larger root, the other
                // root is A3/factorConst, and g is 0.
                double v = 2*Math.sqrt(Math.abs(a[2]));

                factorConst = a[1] > 0 ? a[1] + v : a[1] - v;
                a[1] = 0;
            }
        }

        // With a near-zero factorConst, all four roots collapse to the shift -p/4 before the
        // reversal and the scaling are undone.
        if(Math.abs(factorConst) > 1E-8)
        {
            a[2] = A3/factorConst;

            // solveQuadratic ignores a[0]. The first call solves y² + g·y + A3/c2 at offset, and
            // the second solves y² - g·y + c2 at offset + 2.
            solveQuadratic(a, roots, offset);
            a[1] = - a[1];
            a[2] = factorConst;
            solveQuadratic(a, roots, offset + 2);

            roots[offset].addToRe(zPart);
            roots[offset+1].addToRe(zPart);
            roots[offset+2].addToRe(zPart);
            roots[offset+3].addToRe(zPart);
        }
        else {
            roots[offset] = new Complex(zPart, 0);
            roots[offset+1] = new Complex(zPart, 0);
            roots[offset+2] = new Complex(zPart, 0);
            roots[offset+3] = new Complex(zPart,0);
        }

        // The reversal was applied to the scaled polynomial, so the roots are inverted before they
        // are multiplied by zSqrt.
        if(divisionByZNeeded)
        {
            roots[offset].reciprocalInPlace();
            roots[offset+1].reciprocalInPlace();
            roots[offset+2].reciprocalInPlace();
            roots[offset+3].reciprocalInPlace();
        }

        // undo the scaling by zSqrt
        roots[offset].scaleInPlace(zSqrt);
        roots[offset+1].scaleInPlace(zSqrt);
        roots[offset+2].scaleInPlace(zSqrt);
        roots[offset+3].scaleInPlace(zSqrt);
    }

    /**
     * Reads the cubic as x^3 + a[1]x^2 + a[2]x + a[3], with a[0] used only in the reversal branch,
     * and writes three roots at offset without changing a. Scaling by zSqrt = cbrt|a[3]| makes the
     * constant ±1; for example, a[3] = -8 gives zSqrt = 2 and r = -1.
     */
    public static void solveCubic(final double[] a, final Complex[] roots, final int offset){
        final double A = a[3];
        final double zSqrt = Math.cbrt(Math.abs(A));

        final double ZslashA = zSqrt * zSqrt;

        double p = a[1] / zSqrt;
        double q = a[2] / ZslashA;
        double r = a[3] / (ZslashA * zSqrt);

        boolean divisionByRNeeded = false;
        // The reversal sends the coefficients to u^3 + (q/r)u^2 + (p/r)u + a[0]/r, solving for
        // 1/x; the roots are inverted later.
        if(Math.abs(r) < Math.abs(q) && q > 0)
        {
            divisionByRNeeded = true;
            double reciprocalR = a[0];
            if(r != 0)
            {
                reciprocalR = a[0] / r;
                p = p / r;
                q = q / r;
            }

            r = reciprocalR;

            double tempQ = p;
            p = q;
            q = tempQ;
        }

        // With y = x + p/3, q3 is Q = (p² - 3q)/9 and r2 is R = (2p³ - 9pq + 27r)/54. g4 =
        // p3²/2916 equals R², so e = R² - Q³.
        final double zPart = p / 3;
        double r3 = (6*p*p*p - 27*p*q + 81*r);
        double r2 = r3 / 162;
        double a1 = (p*p - 3*q);
        double q3 = a1 / 9;
        double cubeTerm = q3*q3*q3;
        double p3 = 2 * p*p*p - 9 * p * q + 27 * r;

        double g4 = (p3*p3)/ (18*18*9);

        final double e = g4 - cubeTerm;
        // A positive e gives one real root and a complex pair. The small threshold keeps e values
        // near zero in the angle branch.
        if(e > 1.0842021724855044e-19)
        {
            double value = Math.sqrt(e) + Math.abs(r2);
            double g6 = Math.pow(value, 1.0/3);
            if(g6 != 0)
            {
                // r2 becomes A = -sign(R)·cbrt(|R| + √e) and cubeTerm becomes B = Q/A. This yields
                // the real root A + B - p/3 and the pair -(A + B)/2 - p/3 ± i·g8. If g6 is zero, R
                // and Q³ are used unchanged.
                r2 = r2 > 0 ? -g6 : g6;
                cubeTerm = q3 / r2;
            }

            double g8 = (r2 - cubeTerm)*0.8660254037844386;
            double g7 = -0.5*(r2+cubeTerm);

            roots[offset] = new Complex(r2 + cubeTerm - zPart, 0);
            roots[offset+1] = new Complex(g7 - zPart, g8);
            roots[offset+2] = new Complex(g7 - zPart, -g8);
        }
        else
        {
            double alpha = 0;
            if(r2 == 0)
            {
                // A zero r2 would make the ratio below divide by zero, so a fixed angle is used
                // instead.
                alpha = 0.5235987755982988;
            }
            else
            {
                double top = Math.sqrt(Math.abs(e));
                double bottom = Math.abs(r2);
                double div = top / bottom;
                alpha = Math.atan(div) / 3;
            }
            double value = Math.abs(q3);
            double e1 = 2 * Math.sqrt(value);

            // e1 is 2√|Q|, made negative when R is zero or positive.
            if(!(r2 < 0))
                e1 = -e1;
            final double cosPart = e1 * Math.cos(alpha);
            final double sinPart = Math.sin(alpha) * -0.8660254037844386 * e1;

            final double g8 = sinPart - 0.5 * cosPart;

            // The second root is minus the other two minus 3·zPart, so the three roots always sum
            // to -p.
            roots[offset] = new Complex(g8 - zPart, 0);
            roots[offset+1] = new Complex(- ((g8 + cosPart + zPart)), 0);
            roots[offset+ 2] = new Complex(cosPart - zPart, 0);
        }

        // The roots are inverted before scaling by zSqrt because the reversal was applied to the
        // scaled cubic.
        if(divisionByRNeeded)
        {
            roots[offset].reciprocalInPlace();
            roots[offset+1].reciprocalInPlace();
            roots[offset+2].reciprocalInPlace();
        }

        roots[offset].scaleInPlace(zSqrt);
        roots[offset+1].scaleInPlace(zSqrt);
        roots[offset+2].scaleInPlace(zSqrt);
    }

    /**
     * Solves x² + a[1]x + a[2] (a[0] is ignored) as m ± √(m² - a[2]) with m = -a[1]/2, giving a
     * conjugate pair when m² < a[2]. For example, a[1] = √2 and a[2] = 1 give -√2/2 ± i√2/2.
     */
    private static void solveQuadratic(final double[] a, final Complex[] roots, int offset)
    {
        final double middlePart = a[1] * -0.5;
        final double halfSquared = middlePart * middlePart;
        final double theSquare = (halfSquared - a[2]);

        if(theSquare>=0){
            final double x1 = Math.sqrt(theSquare);
            roots[offset] = new Complex(middlePart - x1, 0);
            roots[offset+1] = new Complex(middlePart +  x1, 0);
        }
        else { // Complex roots
            final double realPart = middlePart;
            final double x1Part = Math.sqrt(-theSquare);

            roots[offset] = new Complex(realPart, x1Part);
            roots[offset + 1] = new Complex(realPart, -x1Part);
        }
    }
    /**
     * Builds coefficients from roots[0..degree-1], read leading-first like the solvers. Each
     * nonzero root multiplies the running product by (1 - x/root), so the constant stays 1. For
     * roots 2 and 3 the result is [1/6, -5/6, 1], that is (x² - 5x + 6)/6.
     */
    public static double[] polyFromRoots(Complex[] roots, final int degree)
    {
        if(degree<=0)
        {
            return new double[0];
        }

        Complex[] poly = new Complex[degree+1];

        int ignored = 0;
        for(int i = 0; i < degree; i++)
        {
            poly[i] = new Complex(0,0);
        }

        poly[degree] = new Complex(1,0);

        Complex factorsPart = new Complex();

        for(int i = 0; i < degree; i++)
        {
            Complex root = roots[i];
            // A zero root cannot be divided by, so it is only counted here. The shift after the
            // loop applies it.
            if(root.re== 0 && root.im==0)
            {
                ignored++;
                continue;
            }
            // Before this root, only entries from degree - i upward can be nonzero, so starting at
            // d1 covers every affected term. Ascending j means poly[j + 1] still holds the
            // previous product when poly[j] reads it.
            final int d1 = degree - i - 1;

            // remember, high powers are at the end of the array.
            for(int j = d1; j < degree; j++)
            {
                Complex c_root = poly[j];
                c_root.subtractInPlace(factorsPart.set(poly[j + 1]).divide(root));
            }
        }

        // Moving entries down by ignored multiplies by x^ignored in the leading-first reading. For
        // roots {0, 2}, [0, -0.5, 1] becomes [-0.5, 1, 0], that is -x²/2 + x.
        if(ignored>0)
        {
            int needed = degree -ignored;
            System.arraycopy(poly, ignored, poly,0, needed + 1);

            for(int i = needed+1; i < degree +1; i++)
            {
                poly[i] = new Complex(0,0);
            }
        }

        double newPoly[] = new double[degree+1];
        for(int i = 0; i < degree + 1; i++)
        {
            Complex cPoly = poly[i];
            // Each coefficient keeps its magnitude with the sign of its real part, so any leftover
            // imaginary part adds only to the magnitude.
            newPoly[i] = Math.copySign(cPoly.abs(), cPoly.re);
        }

        return newPoly;
    }

    /**
     * Convolves the two coefficient lists: entry i + j accumulates p1[i]·p2[j], which works in
     * either coefficient order if both lists share it. For example, [1, 1] × [1, -1] gives [1, 0,
     * -1].
     */
    public static double[] multiply(final double[] p1, final double[] p2)
    {
        double[] multiplyArr = new double[p1.length + p2.length - 1];
        int i = p1.length;

        while(--i >= 0)
        {
            double v1 = p1[i];
            int j2 = p2.length;
            while(--j2 >= 0)
            {
                multiplyArr[i+j2] += p2[j2]*v1;
            }
        }
        return multiplyArr;
    }

    /**
     * Sorts roots[start..end) in place, with end exclusive. If any real part is nonzero, a stable
     * insertion sort orders the roots by ascending real part.
     */
    public static void sortRoots(final Complex[] roots, int start, int end) {
        int i = start;
        while (i < end && roots[i].re == 0) // check whether every real part is zero
        {
            i++;
        }

        if (i < end) {
            for (i = start + 1; i < end; i++) /* Insertion sort  */ {
                Complex t_c = roots[i];
                int j2 = i;
                while (j2 > start && roots[j2 - 1].re > t_c.re) {
                    roots[j2] = roots[j2 - 1];
                    j2--;
                }
                roots[j2] = t_c;
            }
        } else {
            // When every real part is zero, the roots are sorted by imaginary part and then
            // swapped in pairs. For example, -2i, -i, i, 2i becomes -2i, i, -i, 2i, because only
            // positions 1 and 2 are exchanged before i passes end.
            i = start + 1;
            while (i < end) {
                Complex t_c = roots[i];
                int j2 = i;
                while (j2 > start && roots[j2 - 1].im > t_c.im) {
                    roots[j2] = roots[j2 - 1];
                    j2--;
                }
                roots[j2] = t_c;
                i++;
            }

            // swap alternate entries from both ends
            i = start + 1;
            end -= 2;
            while (i < end) {
                Complex t_c = roots[i];
                roots[i] = roots[end];
                roots[end] = t_c;
                i += 2;
                end -= 2;
            }
        }
    }

    /**
     * Returns -1 when a[0] is zero, 0 when every root is found, and otherwise the index io at
     * which QR stopped, with roots above io already written. roots must have room for a.length - 1
     * entries.
     */
    public static int findRoots(final double[] a, final Complex[] roots) {
        if(a[0]==0) return -1;

        int n = a.length-1;
        // H is n×n and column-major, so (row, col) is stored at col·n + row. The diagonal lies at
        // multiples of n + 1, and the subdiagonal entry (k, k-1) lies at (k-1)·n + k.
        final double[] H = new double[n*n];
        // step between consecutive diagonal entries of H
        final int diagStep = n+1;

        // first row of the companion matrix
        for(int i = 1, j=0; i<=n; i++, j=j+n)  H[0+j] = -(a[i]/a[0]);

        // trailing zero coefficients give roots at zero
        int last = n;
        int size = last;
        // H[last·n] holds -a[last + 1]/a[0], so each zero coefficient at the end gives a zero root
        // at the top index and shrinks size. For example, {1, -3, 2, 0} gives roots[2] = 0 and
        // size 2.
        while(--last >= 0 && H[last*n] == 0) {
            roots[last] = new Complex(0,0);
            size--;
        }
        // Every coefficient after a[0] being zero makes all the roots zero. A single remaining
        // root is -a[1]/a[0].
        if(size==0) return 0;
        else if(size == 1) {roots[0] = new Complex(H[0], 0); return 0;}

        int iiOff = size*n; // this is used for reps of i where i*n is used.
        // Ones on the subdiagonal complete the companion matrix. It is already upper Hessenberg,
        // so QR can start without a reduction step.
        for(int j=1; j<size; j++){
            for(int c=j; c<j+iiOff; c+=n) H[c] = 0;
            H[j+(j-1)*n] = 1;
        }

        // balance the matrix
        int io = size-1;
        double r = 0;
        boolean TestNeeded;
        do{
            TestNeeded = false;
            // r is the off-diagonal row sum and q the column sum for col, using the companion
            // matrix's sparsity. A power of two f is found with q·f² in [r/2, 2r), and q grows
            // fourfold per doubling because the column is scaled by f and the row by 1/f. The
            // scaling is applied only if it cuts the sum by more than 5%. This is a similarity
            // transform, so the eigenvalues do not change.
            for(int col = 0; col < size; col++) {
                double q;
                if (col == 0)
                {
                    r = Math.abs(H[n]);
                    for (int tr = n + n; tr < iiOff; tr += n)
                    {
                        r += Math.abs(H[tr]);
                    }

                    q = Math.abs(H[1]);
                } else {
                    r = Math.abs(H[(col - 1) * n + col]);
                    q = Math.abs(H[col * n]);
                    if (col != io) {
                        q += Math.abs(H[col * diagStep + 1]);
                    }
                }
                double halfR = r / 2;
                double sum = q + r;
                double scale = 1;

                while(q < halfR)
                {
                    scale *= 2;
                    q *= 4;
                }

                double doubleR = r * 2;

                while(q >= doubleR) {
                    scale /= 2;
                    q /= 4;
                }

                if((q+r)/scale < sum*0.95){
                    double inverse = 1/scale;
                    if(col==0) {
                        for(int tr = 0; tr<iiOff; tr+=n) H[tr] *= inverse;
                    } else H[(col-1)*n + col] *= inverse;
                    H[col*n] *= scale;
                    if(col != io) H[col*diagStep + 1] *= scale;
                    TestNeeded = true;
                }
            }

        }while(TestNeeded);

        // QR iterations on the Hessenberg matrix, done in place within array H.
        double S = 0;
        double p = 0;
        double q = 0;
        int low = 0;
        int m = 0;
        // S accumulates every exceptional shift and is added back to each root as it is stored.
        while(io >= 0) {
            final int ioMinus1 = io-1;
            final int ioMinus2 = ioMinus1-1;
            int its = 0;
            // Scanning from io downward, low stops at the first subdiagonal that is negligible
            // next to its two diagonal neighbours, marking the top of the unreduced block.
            while(true) {
                // look for a single small subdiagonal element
                for(int il = 0; il<=io; il++) {
                    low = io-il;
                    if(low == 0) break;
                    int lowMinus1 = low-1;
                    if (Math.abs(H[low + lowMinus1*n])
                            <= (Math.abs(H[lowMinus1*diagStep]) + Math.abs(H[low*diagStep])) * 2.220446049250313e-16) break;
                }
                int loci = io*diagStep;
                double x = H[loci];

                if(low == io){ // one root found
                    roots[io] = new Complex(x + S, 0);
                    io = ioMinus1;
                    break;
                }

                double y = H[ioMinus1*diagStep];
                int iae = ioMinus1*n + io;
                // x and y are the diagonal entries of the trailing 2×2 block, and w is the product
                // of its two off-diagonal entries.
                double w = H[iae]*H[ioMinus1 + io*n];
                if(low != ioMinus1){
                    // After 50 iterations on one block the method gives up and returns io. Every
                    // third iteration from the tenth onward replaces the shift and folds x into S.
                    if(its == 50) return io;
                    if(its == 10 || its==20 || its== 30|| its == 40){ // exceptional shift
                        S += x;

                        for(int i = 0; i <= loci ; i+=diagStep)
                        {
                           H[i] -= x;
                        }

                        double s = Math.abs(H[iae]) + Math.abs(H[ioMinus2*n + ioMinus1]);
                        x = 0.75*s;
                        w = -0.4375*s*s;
                        y = x;
                    }

                    // The search finds the first column (p, q, r), normalised by its absolute sum,
                    // of the double-shift product. It starts at io - 2 and stops at low, or where
                    // the subdiagonal at m is negligible, so that the step can begin at m.
                    its++;

                    // look for two consecutive small subdiagonal elements
                    for(int mi = low; mi <= ioMinus2; mi++) {
                        m = ioMinus2 + low - mi;
                        int mDiag = m*diagStep;
                        double z = H[mDiag];
                        double xz = x-z;
                        double yz = y-z;
                        double partial = (xz*yz - w)/H[mDiag+1];
                        int mPlus1 = m+1;
                        double pNum = partial + H[m + mPlus1*n];
                        int nextDiag = mPlus1*diagStep;
                        double qNum = H[nextDiag] - z - xz - yz;
                        double rNum = H[nextDiag+1];
                        double sum = Math.abs(pNum) + Math.abs(qNum) + Math.abs(rNum);

                        p = pNum/sum;
                        q = qNum/sum;
                        r = rNum/sum;
                        if(m==low){
                            break;
                        }

                        int prevDiag = (m-1)*diagStep;
                        double leftPart = Math.abs(H[prevDiag+1])*(Math.abs(q)+Math.abs(r));
                        double rightPart = Math.abs(p) * 2.220446049250313E-16 * (Math.abs(H[prevDiag]) + Math.abs(z) + Math.abs(H[nextDiag]));

                        if(leftPart <= rightPart) {
                            break;
                        }
                    }

                    // Clears entries two and three below the diagonal in rows m + 2..io, which
                    // previous steps filled, so H is Hessenberg again there.
                    for(int row = m+1; row < io; row++){
                        int prev = row-1;
                        H[row + prev*n + 1] = 0;
                        if(prev != m){
                            H[(row-2)*n + row + 1] = 0;
                        }
                    }

                    // double QR step
                    for(int kv = m; kv <= ioMinus1; kv++){
                        // Each kv applies a Householder reflector, of three elements or of two at
                        // io - 1 where r is 0. It acts on rows kv..kv+2 of columns kv..io and then
                        // on columns kv..kv+2 of rows low..min(io, kv + 3). A zero sum x means
                        // nothing needs reflecting.
                        int o = (kv-1)*n + kv;
                        boolean bValid = kv!=ioMinus1;
                        if(kv != m){
                            p = H[o];
                            q = H[o+1];
                            r = bValid? H[o+2]:0;

                            x = Math.abs(p) + Math.abs(q) + Math.abs(r);
                            if(x == 0){
                                continue;
                            }
                            r /= x;
                            q /= x;
                            p /= x;
                        }
                        double z = Math.copySign(Math.sqrt(p*p+q*q+r*r), p);

                        // At kv == m the subdiagonal is only negated, and only when m > low.
                        // Otherwise it receives -z·x, the norm of the reflected column.
                        if (kv == m) {
                            if (low != m) {
                                H[o] = -H[o];
                            }
                        } else {
                            H[o] = -z * x;
                        }

                        // The reflector is held as x, y and w (p + z, q and r each over z) with q
                        // and r divided by p + z. Each update then subtracts p times these values.
                        p = p+z;
                        x = p/z;
                        y = q/z;
                        w = r/z;
                        q = q/p;
                        r = r/p;

                        for(int k=kv; k<=io; k++){
                            int t = k*n + kv;
                            int qi = t+1;
                            p = H[t]+H[qi]*q;

                            if(bValid){
                                int ri = t+2;
                                p += r*H[ri];
                                H[ri] -= p*w;
                            }
                            H[qi] -= p*y;
                            H[t] -= p*x;

                        }

                        int tv = Math.min(io,kv+3);

                        for(int k = low; k<=tv; k++)
                        {
                            int pi = kv*n + k;
                            p = H[pi]*x;
                            int qi = pi + n;
                            p = p + H[qi]*y;
                            if(bValid){
                                int ri = qi + n;

                                p += w*H[ri];
                                H[ri] -= p*r;
                            }
                            H[qi] -= p * q;
                            H[pi] -= p;
                        }
                    }
                    continue;
                }

                // two roots found
                p = (y - x)*0.5;
                // For the trailing 2×2 block, t = λ - x solves t² - 2pt - w = 0, so t = p ± √(p² +
                // w).
                q = p*p + w;
                double zsqrt = Math.sqrt(Math.abs(q));
                x += S;

                if(q < 0){
                    double real = x+p;
                    // A part below 2e-6 of the other is set to zero.
                    if(Math.abs(zsqrt) <= Math.abs(real)*2e-6) {
                        zsqrt = 0;
                    }
                    if(Math.abs(real) <= Math.abs(zsqrt)*2e-6) {
                        real = 0;
                    }
                    roots[ioMinus1] = new Complex(real, zsqrt);
                    roots[io] = new Complex(real, -zsqrt);
                }
                else {
                    // Adding sign(p)·√q to p avoids cancellation. The other t is -w/root because
                    // the two values multiply to -w, and when root is 0 both roots equal x.
                    final double root = Math.copySign(zsqrt,p) + p;
                    double value = x + root;
                    roots[ioMinus1] = new Complex(value, 0);
                    if(root != 0) {
                        value = x - w/root;
                    }
                    roots[io] = new Complex(value, 0);
                }
                io = ioMinus2;
                break;
            }
        }
        return 0;
    }
}
