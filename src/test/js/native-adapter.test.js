// Runs the page's half of the bridge against a stand-in for the TeacherNative object that the
// WebView injects, answering each request as NativeBridge does.
const test = require('node:test');
const assert = require('node:assert');
const fs = require('node:fs');
const path = require('node:path');
const vm = require('node:vm');

const adapter = fs.readFileSync(
    path.join(__dirname, '../../main/assets/native-adapter.js'), 'utf8')
    .replace('__TT_NOTIFICATION_PERMISSION__', '"default"');

function install(failing) {
    const sent = [];
    let listener;
    globalThis.window = globalThis;
    delete globalThis.TeacherShell;
    globalThis.TeacherNative = {
        addEventListener(type, handler) { listener = handler; },
        postMessage(text) {
            const message = JSON.parse(text);
            sent.push(message);
            const reply = message.type === failing
                ? { requestId: message.requestId, ok: false, error: '导出数据超过声明大小' }
                : { requestId: message.requestId, ok: true };
            setImmediate(() => listener({ data: JSON.stringify(reply) }));
        }
    };
    vm.runInThisContext(adapter);
    return sent;
}

const bytes = Buffer.alloc(40000, 0).map((_, i) => (i * 7) % 256);
const url = 'data:image/png;base64,' + bytes.toString('base64');

test('download sends begin, the chunks in order and end; an error reply aborts', async () => {
    const sent = install();
    await TeacherShell.download(url, '图片.png', 'share');
    assert.deepStrictEqual(sent.map((m) => m.type), ['begin', 'chunk', 'chunk', 'end']);
    const { name, mime, size, action } = sent[0];
    assert.deepStrictEqual({ name, mime, size, action },
        { name: '图片.png', mime: 'image/png', size: 40000, action: 'share' });
    assert.deepStrictEqual(sent.slice(1, 3).map((m) => m.index), [0, 1]);
    assert.ok(sent.every((m) => /^[A-Za-z0-9_-]{1,80}$/.test(m.requestId) && m.id === sent[0].id));
    const rebuilt = Buffer.concat(sent.slice(1, 3).map((m) => Buffer.from(m.data, 'base64')));
    assert.ok(rebuilt.equals(bytes));

    const failed = install('chunk');
    await assert.rejects(TeacherShell.download(url, '图片.png', 'save'), /导出数据超过声明大小/);
    assert.deepStrictEqual(failed.map((m) => m.type), ['begin', 'chunk', 'abort']);
    assert.strictEqual(failed[2].id, failed[0].id);
});
