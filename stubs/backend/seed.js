// Seed data for the backend stand-in: two cities, their categories, goods (with toppings),
// departments and stocks, and small placeholder images stored as Parse files.
const zlib = require('zlib');
const config = require('./config.json');

const headers = { 'X-Parse-Application-Id': config.appId, 'X-Parse-Master-Key': config.masterKey };

async function call(path, body, contentType = 'application/json') {
  const response = await fetch(config.serverURL + path, {
    method: 'POST',
    headers: { ...headers, 'Content-Type': contentType },
    body: contentType === 'application/json' ? JSON.stringify(body) : body,
  });
  const json = await response.json();
  if (!response.ok) throw new Error(`${path}: ${JSON.stringify(json)}`);
  return json;
}

// A 32x32 PNG of one colour.
function png([r, g, b]) {
  const crcTable = Array.from({ length: 256 }, (_, n) => {
    for (let k = 0; k < 8; k++) n = n & 1 ? 0xedb88320 ^ (n >>> 1) : n >>> 1;
    return n >>> 0;
  });
  const crc = (buf) => (buf.reduce((c, x) => crcTable[(c ^ x) & 0xff] ^ (c >>> 8), 0xffffffff) ^ 0xffffffff) >>> 0;
  const chunk = (type, data) => {
    const length = Buffer.alloc(4);
    length.writeUInt32BE(data.length);
    const body = Buffer.concat([Buffer.from(type), data]);
    const sum = Buffer.alloc(4);
    sum.writeUInt32BE(crc(body));
    return Buffer.concat([length, body, sum]);
  };
  const header = Buffer.alloc(13);
  header.writeUInt32BE(32, 0);
  header.writeUInt32BE(32, 4);
  header.set([8, 2, 0, 0, 0], 8);
  const row = Buffer.concat([Buffer.from([0]), Buffer.from(Array(32).fill([r, g, b]).flat())]);
  return Buffer.concat([
    Buffer.from([0x89, 0x50, 0x4e, 0x47, 0x0d, 0x0a, 0x1a, 0x0a]),
    chunk('IHDR', header),
    chunk('IDAT', zlib.deflateSync(Buffer.concat(Array(32).fill(row)))),
    chunk('IEND', Buffer.alloc(0)),
  ]);
}

async function image(name, colour) {
  const file = await call(`/files/${name}.png`, png(colour), 'image/png');
  return { __type: 'File', name: file.name, url: file.url };
}

const create = (className, fields) => call(`/classes/${className}`, fields);

async function main() {
  const city = (name, extra) => ({
    name, curency: 'руб.', discount: '10', minimal: '500', site: 'example.org',
    text_1: `Доставка по городу ${name} бесплатна от 500 руб.`, text_2: 'Ежедневно с 10:00 до 23:00',
    phone_1: '+7 846 200-00-01', phone_2: '+7 846 200-00-02', inst: 'scarletsails', vk: 'scarletsails', ...extra,
  });
  await create('City', city('Самара', { objectId: 'PPUhD2pszI' }));
  await create('City', city('Тольятти', { discount: '0', phone_1: '+7 848 200-00-01' }));

  const cheese = await create('Topping', { title: 'сыр', price: '50' });
  const bacon = await create('Topping', { title: 'бекон', price: '70' });
  const pointer = (t) => ({ __type: 'Pointer', className: 'Topping', objectId: t.objectId });

  for (const [title, colour] of [['пицца', [198, 40, 40]], ['роллы', [46, 125, 50]], ['напитки', [21, 101, 192]]]) {
    await create('Category', { title, cityName: 'Самара', image: await image('category', colour) });
  }
  await create('Category', { title: 'пицца', cityName: 'Тольятти', image: await image('category', [255, 179, 0]) });

  const pizzaImage = await image('item', [230, 81, 0]);
  for (let i = 1; i <= 30; i++) {
    const item = { name: `пицца ${i}`, description: `Пицца номер ${i}`, price: String(300 + i * 10), image: pizzaImage, Category: 'пицца', cityName: 'Самара' };
    if (i <= 3) item.topping = [pointer(cheese), pointer(bacon)];
    await create('Item', item);
  }
  await create('Item', { name: 'филадельфия', description: 'Ролл с лососем', price: '350', image: await image('item', [46, 125, 50]), Category: 'роллы', cityName: 'Самара' });
  await create('Item', { name: 'пицца тольяттинская', description: 'Только в Тольятти', price: '400', image: pizzaImage, Category: 'пицца', cityName: 'Тольятти' });

  await create('Department', { title: 'На Ленинградской', description: 'ул. Ленинградская, 1', city: 'Самара' });
  await create('Department', { title: 'На Московском', description: 'Московское шоссе, 2', city: 'Самара' });
  await create('Department', { title: 'В Автозаводском', description: 'Южное шоссе, 3', city: 'Тольятти' });

  await create('Stock', { image: await image('stock', [123, 31, 162]), cityName: 'Самара' });
  await create('Stock', { image: await image('stock', [0, 131, 143]), cityName: 'Самара' });
  await create('Stock', { image: await image('stock', [93, 64, 55]), cityName: 'Тольятти' });
  console.log('seeded');
}

main().catch((e) => {
  console.error(e);
  process.exit(1);
});
